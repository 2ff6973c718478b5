package kd.bos.mc.service;

import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 升级记录(mc_upgrade_status)服务, 主键即升级id, statuslog 为升级状态日志json
 */
public class UpdateService {

    private static final String ENTITY = "mc_upgrade_status";
    private static final String RESULT_FAILED = "0";

    /**
     * 升级状态日志, 记录不存在时为null
     */
    public static JSONObject getStatusLog(Long updateId) {
        DynamicObject status = QueryServiceHelper.queryOne(ENTITY, "statuslog",
                new QFilter[]{new QFilter("id", "=", updateId)});
        if (Objects.isNull(status) || StringUtils.isEmpty(status.getString("statuslog"))) {
            return null;
        }
        return JSON.parseObject(status.getString("statuslog"));
    }

    /**
     * 集群正在执行的升级id, 没有升级中的记录时为空串
     */
    public static String getCurrUpdateId(Long envId) {
        DynamicObject last = getLastStatus(envId);
        if (Objects.isNull(last) || StringUtils.isEmpty(last.getString("statuslog"))) {
            return StringUtils.getEmpty();
        }
        JSONObject statusLog = JSON.parseObject(last.getString("statuslog"));
        if (!UpgradeStatus.UPDATING.getStatus().equals(statusLog.getString("stat"))) {
            return StringUtils.getEmpty();
        }
        return String.valueOf(last.getLong("id"));
    }

    /**
     * 集群最近一次升级记录(按创建时间)
     */
    public static DynamicObject getLastStatus(Long envId) {
        DynamicObject last = null;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,statuslog,createtime",
                new QFilter[]{new QFilter("envid", "=", envId)})) {
            if (last == null || row.getDate("createtime") != null && (last.getDate("createtime") == null
                    || row.getDate("createtime").after(last.getDate("createtime")))) {
                last = row;
            }
        }
        return last;
    }

    public static void saveUpgradeStatus(DynamicObject updateStatus) {
        SaveServiceHelper.save(new DynamicObject[]{updateStatus});
    }

    /**
     * 合并参数到升级状态日志
     */
    public static void updateStatusLog(Long updateId, JSONObject params) {
        DynamicObject status = BusinessDataServiceHelper.loadSingle(updateId, ENTITY);
        if (Objects.isNull(status)) {
            return;
        }
        String log = status.getString("statuslog");
        JSONObject statusLog = StringUtils.isEmpty(log) ? new JSONObject() : JSON.parseObject(log);
        statusLog.putAll(params);
        status.set("statuslog", statusLog.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{status});
    }

    /**
     * 强制解锁后将升级记录置为失败
     */
    public static void setUpgradeStatusFailed(String updateId) {
        if (StringUtils.isEmpty(updateId) || !StringUtils.isNumeric(updateId)) {
            return;
        }
        DynamicObject status = BusinessDataServiceHelper.loadSingle(Long.parseLong(updateId), ENTITY);
        if (Objects.isNull(status)) {
            return;
        }
        String log = status.getString("statuslog");
        JSONObject statusLog = StringUtils.isEmpty(log) ? new JSONObject() : JSON.parseObject(log);
        statusLog.put("stat", UpgradeStatus.FAILED.getStatus());
        status.set("statuslog", statusLog.toJSONString());
        status.set("result", RESULT_FAILED);
        SaveServiceHelper.save(new DynamicObject[]{status});
    }
}
