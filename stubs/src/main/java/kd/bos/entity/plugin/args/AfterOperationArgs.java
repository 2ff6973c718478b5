// Stand-in for the host platform's kd.bos.entity.plugin.args.AfterOperationArgs.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs {

    private final String operationKey;
    private final List<ExtendedDataEntity> selectedRows;

    public AfterOperationArgs(String operationKey, List<ExtendedDataEntity> selectedRows) {
        this.operationKey = operationKey;
        this.selectedRows = selectedRows;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return selectedRows;
    }

    public DynamicObject[] getDataEntities() {
        return selectedRows.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }
}
