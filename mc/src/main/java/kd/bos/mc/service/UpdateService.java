/*
 * Reads and rewrites upgrade records. The primary key is the upgrade id, and the statuslog column
 * holds a JSON document with top-level fields such as stat and process, plus an info array of
 * steps keyed by processCode. Every writer loads the record, parses statuslog, merges its changes
 * into the parsed tree and saves the whole string back. The writers are static synchronized, so
 * within one JVM they run one at a time and do not lose each other's edits. Data-center steps are
 * the three process codes picked out by getDcProcesses, and the readers use those steps to find
 * dc_info.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.mc.upgrade.self.polling.PollingPools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * 升级记录(mc_upgrade_status)服务, 主键即升级id, statuslog 为升级状态日志json
 */
public class UpdateService {

    private static final String ENTITY = "mc_upgrade_status";
    /**
     * Value written to the result column on failure; the upgrade history list also reads "0" as
     * failed.
     */
    private static final String RESULT_FAILED = "0";

    /**
     * 升级状态日志(带所属集群 envId), 记录不存在时为null
     */
    public static JSONObject getStatusLog(Long updateId) {
        DynamicObject status = QueryServiceHelper.queryOne(ENTITY, "statuslog,envid",
                new QFilter[]{new QFilter("id", "=", updateId)});
        if (Objects.isNull(status) || StringUtils.isEmpty(status.getString("statuslog"))) {
            return null;
        }
        JSONObject statusLog = JSON.parseObject(status.getString("statuslog"));
        // envId comes from the record's envid column, not from the JSON, and it overwrites any
        // envId key already in the log.
        statusLog.put("envId", status.getLong("envid"));
        return statusLog;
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
        // Only the latest record is checked, so an older record still marked as updating is
        // ignored once a newer record exists.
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
            // Keeps the row with the latest createtime. A row without createtime wins only when
            // nothing is chosen yet. Example: rows A(no time), B(10:00), C(09:00) in that order
            // pick A first, then B replaces A because A has no time, and C stays out because it is
            // earlier than B.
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
    public static synchronized void updateStatusLog(Long updateId, JSONObject params) {
        DynamicObject status = BusinessDataServiceHelper.loadSingle(updateId, ENTITY);
        if (Objects.isNull(status)) {
            return;
        }
        String log = status.getString("statuslog");
        JSONObject statusLog = StringUtils.isEmpty(log) ? new JSONObject() : JSON.parseObject(log);
        // putAll replaces top-level keys whole, so passing an info array overwrites all steps
        // rather than merging them.
        statusLog.putAll(params);
        status.set("statuslog", statusLog.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{status});
    }

    /**
     * 强制解锁后将升级记录置为失败
     */
    public static synchronized void setUpgradeStatusFailed(String updateId) {
        // Non-numeric ids, such as the empty string that getCurrUpdateId returns when nothing is
        // running, return here instead of reaching parseLong.
        if (StringUtils.isEmpty(updateId) || !StringUtils.isNumeric(updateId)) {
            return;
        }
        DynamicObject status = BusinessDataServiceHelper.loadSingle(Long.parseLong(updateId), ENTITY);
        if (Objects.isNull(status)) {
            return;
        }
        String log = status.getString("statuslog");
        JSONObject statusLog = StringUtils.isEmpty(log) ? new JSONObject() : JSON.parseObject(log);
        // Both the JSON stat and the result column are set, so readers of either one see the
        // failure.
        statusLog.put("stat", UpgradeStatus.FAILED.getStatus());
        status.set("statuslog", statusLog.toJSONString());
        status.set("result", RESULT_FAILED);
        SaveServiceHelper.save(new DynamicObject[]{status});
    }

    /**
     * 合并参数到升级步骤(statuslog.info 中 processCode 相同的一项), progress 非空时同时更新总进度
     */
    public static synchronized void updateProcessInfo(Long updateId, String processCode, JSONObject params, Long progress) {
        DynamicObject status = BusinessDataServiceHelper.loadSingle(updateId, ENTITY);
        if (Objects.isNull(status) || StringUtils.isEmpty(status.getString("statuslog"))) {
            return;
        }
        JSONObject statusLog = JSON.parseObject(status.getString("statuslog"));
        JSONObject process = getProcess(statusLog, processCode);
        // An unknown processCode drops params without notice, while a given progress is still
        // stored under the top-level process key.
        if (Objects.nonNull(process)) {
            process.putAll(params);
        }
        if (Objects.nonNull(progress)) {
            statusLog.put("process", progress);
        }
        status.set("statuslog", statusLog.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{status});
    }

    /**
     * 合并数据中心的升级信息到正在执行的数据中心升级步骤的 dc_info.<数据中心id>
     */
    public static synchronized void updateDcInfo(Long updateId, Long dcId, Map<String, Object> kv) {
        DynamicObject status = BusinessDataServiceHelper.loadSingle(updateId, ENTITY);
        if (Objects.isNull(status) || StringUtils.isEmpty(status.getString("statuslog"))) {
            return;
        }
        JSONObject statusLog = JSON.parseObject(status.getString("statuslog"));
        JSONObject process = null;
        // Picks the last data-center step whose status is updating. If no step is updating, it
        // uses the first step found in METE_SCHEMA_UPDATE, PRE_INS_DATA_UPDATE, DATACNETER_UPDATE
        // order.
        for (JSONObject dcProcess : getDcProcesses(statusLog)) {
            if (Objects.isNull(process) || UpgradeStatus.UPDATING.getStatus().equals(dcProcess.getString("status"))) {
                process = dcProcess;
            }
        }
        if (Objects.isNull(process)) {
            return;
        }
        // dc_info and the per-center entry are created on first use. dcId becomes a string key,
        // for example 12 becomes "12", and the kv values overwrite existing keys of that entry.
        JSONObject dcInfo = process.getJSONObject("dc_info");
        if (Objects.isNull(dcInfo)) {
            dcInfo = new JSONObject();
            process.put("dc_info", dcInfo);
        }
        JSONObject info = dcInfo.getJSONObject(String.valueOf(dcId));
        if (Objects.isNull(info)) {
            info = new JSONObject();
            dcInfo.put(String.valueOf(dcId), info);
        }
        info.putAll(kv);
        status.set("statuslog", statusLog.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{status});
    }

    /**
     * 升级记录含数据中心升级步骤
     */
    public static boolean hasDcUpdate(JSONObject statusLog) {
        return !getDcProcesses(statusLog).isEmpty();
    }

    /**
     * 带数据中心信息(dc_info)的数据中心升级步骤, 无时为null
     */
    public static JSONObject getDcUpdateInfo(JSONObject statusLog) {
        for (JSONObject process : getDcProcesses(statusLog)) {
            // Returns the first step, in the fixed order of getDcProcesses, that already holds a
            // dc_info value.
            if (Objects.nonNull(process.get("dc_info"))) {
                return process;
            }
        }
        return null;
    }

    /**
     * 未升级成功的dm文件名(mc_datacenter_update_log.scriptname), 去重
     */
    public static List<String> getFailedDmNames(Long updateId) {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject log : QueryServiceHelper.query("mc_datacenter_update_log", "scriptname,state",
                new QFilter[]{new QFilter("excutenumber", "=", updateId)})) {
            String state = log.getString("state");
            // Any state other than SUCCESS or SUCCESS_WARNING counts as failed, including a null
            // state.
            if (!PollingPools.UpdateStatus.SUCCESS.name().equals(state) && !PollingPools.UpdateStatus.SUCCESS_WARNING.name().equals(state)) {
                // getName strips directories, so "scripts/a.dm" and "other/a.dm" both yield "a.dm"
                // and are listed once; the LinkedHashSet keeps first-seen order.
                names.add(FilenameUtils.getName(log.getString("scriptname")));
            }
        }
        return new ArrayList<>(names);
    }

    private static JSONObject getProcess(JSONObject statusLog, String processCode) {
        JSONArray info = statusLog.getJSONArray("info");
        if (Objects.isNull(info)) {
            return null;
        }
        for (int i = 0; i < info.size(); i++) {
            // Returns the first info entry with a matching processCode; a null code matches an
            // entry that has no processCode.
            if (Objects.equals(processCode, info.getJSONObject(i).getString("processCode"))) {
                return info.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<JSONObject> getDcProcesses(JSONObject statusLog) {
        List<JSONObject> res = new ArrayList<>();
        // The fixed order of these three codes decides which step wins in updateDcInfo and
        // getDcUpdateInfo.
        for (ProcessCode code : new ProcessCode[]{ProcessCode.METE_SCHEMA_UPDATE, ProcessCode.PRE_INS_DATA_UPDATE, ProcessCode.DATACNETER_UPDATE}) {
            JSONObject process = getProcess(statusLog, code.getProcessCode());
            if (Objects.nonNull(process)) {
                res.add(process);
            }
        }
        return res;
    }
}
