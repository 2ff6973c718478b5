// Stand-in for the host platform's kd.bos.form.events.HyperLinkClickEvent.
package kd.bos.form.events;

public class HyperLinkClickEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private String fieldName;
    private int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
