// Stand-in for the host platform's kd.bos.form.field.events.BeforeF7SelectEvent.
package kd.bos.form.field.events;

public class BeforeF7SelectEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private kd.bos.dataentity.metadata.IDataEntityProperty property;
    private int row;
    private kd.bos.form.FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, kd.bos.dataentity.metadata.IDataEntityProperty property, int row, kd.bos.form.FormShowParameter formShowParameter, boolean cancel) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
        this.cancel = cancel;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public kd.bos.form.FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
