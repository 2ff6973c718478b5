// Stand-in for the host platform's kd.bos.form.events.OnGetControlArgs.
package kd.bos.form.events;

public class OnGetControlArgs extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private String key;
    private kd.bos.form.control.Control control;

    public OnGetControlArgs(Object source, String key, kd.bos.form.control.Control control) {
        super(source);
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public kd.bos.form.control.Control getControl() {
        return control;
    }

    public void setControl(kd.bos.form.control.Control control) {
        this.control = control;
    }
}
