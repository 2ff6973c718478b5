// Stand-in for the host platform's kd.bos.form.control.events.BeforeUploadEvent.
package kd.bos.form.control.events;

public class BeforeUploadEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeUploadEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
