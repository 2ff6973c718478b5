// Stand-in for the host platform's kd.bos.form.events.BeforeFieldPostBackEvent.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private String key;
    private Object value;
    private int rowIndex;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, Object value, int rowIndex, boolean cancel) {
        super(source);
        this.key = key;
        this.value = value;
        this.rowIndex = rowIndex;
        this.cancel = cancel;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
