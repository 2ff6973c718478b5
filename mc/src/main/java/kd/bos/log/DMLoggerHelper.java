/*
 * Keeps one upgrade-log row per data center: initDMLog inserts the row and returns its id, and
 * later calls load that row by id, change fields and save it back. New rows are tagged with the
 * update id and data-center id given to the constructor; the static updateStatus writes a final
 * polling result and needs no instance.
 */
package kd.bos.log;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.upgrade.UpgradeState;
import kd.bos.mc.upgrade.self.polling.PollingPools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * dm升级日志，每个dm一行(mc_datacenter_update_log)：version 存部署任务id，state 存执行状态
 */
public class DMLoggerHelper {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(DMLoggerHelper.class);

    private static final String ENTITY = "mc_datacenter_update_log";

    private final long updateId;
    private final Long dcId;

    public DMLoggerHelper(long updateId, Long dcId) {
        this.updateId = updateId;
        this.dcId = dcId;
    }

    /**
     * 初始化dm日志
     * @return 日志id
     */
    public long initDMLog(String state, String dmUrl, String processCode) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // excutenumber links the row to the upgrade run; progress starts at 0 and starttime at
        // creation.
        log.set("excutenumber", updateId);
        log.set("datacenterid", dcId);
        log.set("state", state);
        log.set("progress", 0);
        log.set("scriptname", dmUrl);
        log.set("log", "等待升级中......\n");
        log.set("userid", 0);
        log.set("processcode", processCode);
        log.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        // Callers must keep this id; every other method here finds the row only by it.
        return log.getLong("id");
    }

    public void updateStatus(long logId, UpgradeState state) {
        update(logId, "state", state.getEnumName());
    }

    /**
     * 记录部署任务id
     */
    public void updateTaskId(long logId, long taskId) {
        update(logId, "version", taskId);
    }

    /**
     * 所有dm均升级成功(含警告)
     */
    public boolean success(Collection<Long> logIds) {
        // An empty collection returns true; a missing row or any state other than SUCCESS or
        // SUCCESS_WARNING returns false at once without checking the rest.
        for (Long logId : logIds) {
            DynamicObject log = QueryServiceHelper.queryOne(ENTITY, "state", new QFilter[]{new QFilter("id", "=", logId)});
            String state = Objects.isNull(log) ? null : log.getString("state");
            if (!PollingPools.UpdateStatus.SUCCESS.name().equals(state)
                    && !PollingPools.UpdateStatus.SUCCESS_WARNING.name().equals(state)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 轮询得到的最终状态写入dm日志
     */
    public static void updateStatus(Long logId, PollingPools.UpdateStatus status) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, ENTITY);
        // A missing row or null status is only logged; nothing is saved and no exception reaches
        // the caller.
        if (Objects.isNull(log) || Objects.isNull(status)) {
            LOGGER.error("dm log {} not updated, status {}", logId, status);
            return;
        }
        log.set("state", status.name());
        log.set("progress", 100);
        log.set("finishtime", new Date());
        // Appends the status description as a new line after the existing log text.
        log.set("log", log.getString("log") + status.getDescription() + "\n");
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static void update(long logId, String key, Object value) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, ENTITY);
        if (Objects.isNull(log)) {
            LOGGER.error("dm log {} not found.", logId);
            return;
        }
        log.set(key, value);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
