// Stand-in for the host platform's kd.bos.entity.ExtendedDataEntity: one record handed to operation plug-ins.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int rowIndex;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        Object no = dataEntity.containsProperty("billno") ? dataEntity.get("billno") : dataEntity.get("number");
        return no == null ? null : no.toString();
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
