/*
 * Singleton that reads self-upgrade settings through SelfUpgradeDao. It covers component versions,
 * warehouse, app store and static resource locations, and the machines behind them, which are
 * looked up by ids stored as config strings. It also passes repair-script checks and runs through
 * to the DAO. A private method queries MQDeployService for an upgrade task's status and logs, and
 * turns failures inside its call into an error status.
 */
package kd.bos.mc.upgrade.self;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.upgrade.self.polling.PollingPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Self Utils, Singleton Pattern
 * 自升级的一些配置数据的获取
 */
public class SelfParamsHelper {

    private static final Logger logger = LoggerBuilder.gotLogger(SelfParamsHelper.class);

    private SelfUpgradeDao dao;

    /**
     * The JVM initializes the holder class only on the first getInstance call. Class
     * initialization makes creating the single instance thread-safe.
     */
    private static class Holder {
        static SelfParamsHelper instance = new SelfParamsHelper();
    }

    public static SelfParamsHelper getInstance() {
        return Holder.instance;
    }

    {
        // Instance initializer that runs before the private constructor body, so dao is set before
        // any getter can be used.
        dao = SelfUpgradeDao.getInstance();
    }

    private SelfParamsHelper() {}

    /**
     * 获取补丁包版本，从数据库中读取，没有则取BOS版本
     */
    public String getVersion() {
        String version = dao.getVersion("cosmic_mc");
        // Reads the "cosmic_mc" version and falls back to the "cosmic_bos" version when it is null
        // or empty.
        return StringUtils.isEmpty(version) ? getBosVersion() : version;
    }

    /**
     * 获取BOS版本
     */
    public String getBosVersion() {
        return dao.getVersion("cosmic_bos");
    }

    /**
     * 获取补丁仓库地址
     */
    public String getPatchWarehouseUrl() {
        String url = dao.querySelfConfig("patchwarehouseurl");
        // Ensures a trailing platform separator. On Unix, "/data/patch" becomes "/data/patch/" and
        // an empty value becomes "/".
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    /**
     * 获取补丁仓库路径
     */
    public String getPatchWarehousePath(){
        String url = dao.querySelfConfig("patchwarehousepath");
        return url.endsWith(File.separator) ? url : url + File.separator;
    }
    /**
     * 获取补丁仓库所在主机
     */
    public Machine getPatchWarehouse() {
        String machineId = dao.querySelfConfig("patchwarehousemachine");
        // The machine id is stored as text. A non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        return dao.getMachineById(Long.parseLong(machineId));
    }

    /**
     * 获取应用仓库路径
     */
    public String getAppstorePath() {
        String url = dao.querySelfConfig("mcappstorepath");
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    /**
     * 获取应用仓库所在主机
     */
    public Machine getAppStore() {
        String machineId = dao.querySelfConfig("mcappstoremachine");
        return dao.getMachineById(Long.parseLong(machineId));
    }

    /**
     * 获取静态资源所在主机
     */
    public Machine getStaticMachine() {
        String machineId = dao.querySelfConfig("mcstaticresourcemachine");
        return dao.getMachineById(Long.parseLong(machineId));
    }

    /**
     * 获取静态资源的路径
     */
    public String getStaticResourcePath() {
        String url = dao.querySelfConfig("mcstaticresourcepath");
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    /**
     * 是否已经执行过修复脚本
     */
    public boolean hasExecutedRepairScript() {
        return dao.hasExecutedRepairScript();
    }

    /**
     * 执行修复脚本
     */
    public boolean executeRepairScript() {
        return dao.executeRepairScript();
    }

    /**
     * 从MQ 获取升级执行进度数据，包括 状态和日志
     */
    private JSONObject getProgressLog(String taskId) {
        // The request is {type:"p", params:{taskid, logid:"0"}}. On success, the reply's "data"
        // object is returned with taskid added. A null reply, a missing or false "success", or a
        // failed call is caught, and the result then carries the ERROR status and a log message.
        JSONObject res = new JSONObject();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "p");
        // Anonymous HashMap subclass filled by an instance initializer. It declares
        // serialVersionUID because HashMap is Serializable.
        params.put("params", new HashMap<String, Object>() {
            private static final long serialVersionUID = -2315238674604365959L;

            {
                put("taskid", taskId);
                put("logid", "0");
            }
        });
        try {
            Map<String, Object> result = (Map) DispatchServiceHelper.invokeBOSService("MQDeployService", "deployMC",
                    new Object[]{params});
            logger.info(String.format("升级ID[%s]返回数据：%s", taskId, result));
            if (Objects.isNull(result)) {
                throw new Exception("返回数据为空");
            }
            JSONObject resp = new JSONObject(result);
            Boolean success = resp.getBoolean("success");
            if (Objects.isNull(success) || !success) {
                throw new Exception(String.format("请求返回异常：%s", resp));
            }
            res = resp.getJSONObject("data");
            res.put("taskid", taskId); // 添加升级ID
        } catch (Exception e) {
            String details = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(details);
            // Falls back to the full stack trace text when the exception has no message.
            String msg = StringUtils.isEmpty(e.getMessage()) ? details : e.getMessage();
            PollingPools.UpdateStatus error = PollingPools.UpdateStatus.ERROR;
            res.put("status", error.getStatus());
            // The log text is the error description, the message, a newline, and then the request
            // parameters as JSON.
            res.put("logs", String.format("%s：%s\n当前参数：%s", error.getDescription(), msg, JSONObject.toJSONString(params)));
        }
        return res;
    }


}
