/*
 * Creates and overwrites one status row per upgrade, keyed by the update id given to the
 * constructor; initLog must run before updateLog can find the row.
 */
package kd.bos.log;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * 升级状态日志，写入升级记录(mc_upgrade_status)，主键即升级id
 */
public class StatusLogHelper {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(StatusLogHelper.class);

    private static final String ENTITY = "mc_upgrade_status";

    private final long updateId;

    public StatusLogHelper(long updateId) {
        this.updateId = updateId;
    }

    /**
     * 新建升级记录
     */
    public void initLog(Long envId, String statusLog) {
        DynamicObject status = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // id and updateid both take updateId, which is what lets updateLog load the row directly
        // by primary key.
        status.set("id", updateId);
        status.set("updateid", updateId);
        status.set("envid", envId);
        status.set("statuslog", statusLog);
        status.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{status});
    }

    /**
     * 覆盖升级状态日志
     */
    public void updateLog(String statusLog) {
        DynamicObject status = BusinessDataServiceHelper.loadSingle(updateId, ENTITY);
        // Without a prior initLog the row is missing; this is logged and nothing is saved.
        if (Objects.isNull(status)) {
            LOGGER.error("upgrade status of updateId {} not found.", updateId);
            return;
        }
        // Replaces the whole text rather than appending.
        status.set("statuslog", statusLog);
        SaveServiceHelper.save(new DynamicObject[]{status});
    }
}
