// Stand-in for the host platform's kd.bos.entity.datamodel.events.PackageDataEvent.
package kd.bos.entity.datamodel.events;

public class PackageDataEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;
    private kd.bos.dataentity.entity.DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, kd.bos.dataentity.entity.DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public kd.bos.dataentity.entity.DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }
}
