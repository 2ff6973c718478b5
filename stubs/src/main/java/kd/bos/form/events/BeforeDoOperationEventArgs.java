// Stand-in for the host platform's kd.bos.form.events.BeforeDoOperationEventArgs.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source, boolean cancel) {
        super(source);
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
