// Stand-in for the host platform's kd.bos.form.field.events.ListExpandEvent.
package kd.bos.form.field.events;

public class ListExpandEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private Object pkId;

    public ListExpandEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
