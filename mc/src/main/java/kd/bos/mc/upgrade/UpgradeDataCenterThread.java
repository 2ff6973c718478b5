/*
 * Upgrades one data center by deploying its DM batches one DM at a time and polling each
 * deployment until it ends or times out. The management center's own data center is deployed
 * through SelfUpgradeService and polled locally; other data centers go through the microservice
 * API with per-tenant connection settings. Status rows for the data center and for each DM are
 * written as it runs, and versions are recorded only after every DM succeeds. On every exit path
 * the shared failedIds set, the dispatch info and both latches are updated so coordinating threads
 * can go on.
 */
package kd.bos.mc.upgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import com.alibaba.fastjson.JSONObject;

import kd.bos.log.DMLoggerHelper;
import kd.bos.log.LoggerBuilder;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.self.SelfUpgradeService;
import kd.bos.mc.upgrade.self.polling.PollingPools;
import kd.bos.mc.utils.AdvanceConfigHelper;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 单个数据中心的升级线程：按批次依次部署dm并轮询部署结果，任一dm失败则该数据中心升级失败。
 * 结束时移出调度并释放数据库服务器并发数
 */
public class UpgradeDataCenterThread implements Runnable {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeDataCenterThread.class);

    /**
     * Wait in milliseconds before each status query.
     */
    private static final long POLL_INTERVAL = 2000L;

    private final DCUpgradeParam param;
    private final DataCenter dataCenter;
    private final List<List<DM>> allSegDms;
    /**
     * Counted down once per run together with subLatch, so a waiting coordinator sees every data
     * center finish, whether it succeeded or failed.
     */
    private final CountDownLatch countDownLatch;
    /**
     * Shared across threads; writes are synchronized on the set itself.
     */
    private final Set<String> failedIds;
    private final UpgradeDispatchInfo dispatchInfo;
    private final CountDownLatch subLatch;

    public UpgradeDataCenterThread(DCUpgradeParam param, DataCenter dataCenter, List<List<DM>> allSegDms, CountDownLatch countDownLatch,
                                   Set<String> failedIds, UpgradeDispatchInfo dispatchInfo, CountDownLatch subLatch) {
        this.param = param;
        this.dataCenter = dataCenter;
        this.allSegDms = allSegDms;
        this.countDownLatch = countDownLatch;
        this.failedIds = failedIds;
        this.dispatchInfo = dispatchInfo;
        this.subLatch = subLatch;
    }

    @Override
    public void run() {
        Long dcId = dataCenter.getCenterId();
        UpgradeLoggerHelper loggerHelper = null;
        // Starts false so any exception counts as a failure.
        boolean success = false;
        // Reused for the start update and the final status update, and cleared between them.
        Map<String, Object> kv = new HashMap<>();
        try {
            loggerHelper = new UpgradeLoggerHelper(param.getEnvId(), param.getUpdateId(), processCode());
            kv.put("status", UpgradeStatus.UPDATING.getStatus());
            kv.put("startTime", System.currentTimeMillis());
            UpdateService.updateDcInfo(param.getUpdateId(), dcId, kv);
            loggerHelper.info(String.format("数据中心[%s]开始升级", dataCenter.getDcName()));
            success = upgrade(loggerHelper);
            // Versions are saved only on full success, so a failed data center keeps its old
            // version records.
            if (success) {
                saveVersions();
            }
            loggerHelper.info(String.format("数据中心[%s]升级%s", dataCenter.getDcName(), success ? "成功" : "失败"));
        } catch (Exception e) {
            LOGGER.error("datacenter {} upgrade error.", dcId, e);
            // The logger is null when its construction threw.
            if (loggerHelper != null) {
                loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        } finally {
            if (!success) {
                // Locking the set guards against concurrent adds from sibling threads.
                synchronized (failedIds) {
                    failedIds.add(String.valueOf(dcId));
                }
            }
            kv.clear();
            kv.put("status", success ? UpgradeStatus.SUCCESS.getStatus() : UpgradeStatus.FAILED.getStatus());
            kv.put("finishTime", System.currentTimeMillis());
            // The nested finally makes sure the dispatch release and both countdowns happen even
            // if the final status write throws; without it waiting threads would block.
            try {
                UpdateService.updateDcInfo(param.getUpdateId(), dcId, kv);
            } finally {
                dispatchInfo.finish(dcId);
                subLatch.countDown();
                countDownLatch.countDown();
            }
        }
    }

    private ProcessCode processCode() {
        // META and PRE_INS_DATA map to their own steps; every other model logs under the
        // data-center step.
        switch (param.getUpgradeModel()) {
            case META:
                return ProcessCode.METE_SCHEMA_UPDATE;
            case PRE_INS_DATA:
                return ProcessCode.PRE_INS_DATA_UPDATE;
            default:
                return ProcessCode.DATACNETER_UPDATE;
        }
    }

    private boolean upgrade(UpgradeLoggerHelper loggerHelper) throws InterruptedException {
        // The self data center uses an empty config object, since its deploy and poll calls do not
        // read it.
        boolean isSelf = Constants.MC_SELF_DATACENTER_ID.equals(dataCenter.getCenterId());
        JSONObject conf = isSelf ? new JSONObject() : MserviceApiUtil.getDCUpgradeConfigs(dataCenter.getTenantId(), dataCenter.getCenterId());
        DMLoggerHelper dmLogger = new DMLoggerHelper(param.getUpdateId(), dataCenter.getCenterId());
        // The timeout is read once per data center and applies to each DM's poll separately.
        long timeout = new AdvanceConfigHelper(param.getEnvId()).getUpgradeTimeout();
        // Batches, and the DMs inside them, run one after another in this thread; a DM starts only
        // after the one before it has finished.
        for (List<DM> dms : allSegDms) {
            for (DM dm : dms) {
                // The log id must be numeric; a parse failure ends the run through the exception
                // path as a failure.
                long logId = Long.parseLong(dm.getLogId());
                loggerHelper.info(String.format("数据中心[%s]正在部署：%s", dataCenter.getDcName(), dm.getDmUrl()));
                dmLogger.updateStatus(logId, UpgradeState.READY);
                // The returned task id must also be numeric, since it is stored as a long.
                String taskId = isSelf ? new SelfUpgradeService(param.getUpdateId()).invokeUpgrade(dm).getTaskId()
                        : MserviceApiUtil.deployDm(conf.getString("mserviceUrl"), conf.getString("accessToken"), conf.getString("tenantNumber"), args(dm));
                dmLogger.updateTaskId(logId, Long.parseLong(taskId));
                PollingPools.UpdateStatus status = poll(isSelf, conf, taskId, timeout);
                DMLoggerHelper.updateStatus(logId, status);
                // Success with warnings counts as success; any other final status stops the data
                // center at this DM, and later DMs are never started.
                if (status != PollingPools.UpdateStatus.SUCCESS && status != PollingPools.UpdateStatus.SUCCESS_WARNING) {
                    loggerHelper.error(String.format("数据中心[%s]部署失败：%s，%s", dataCenter.getDcName(), dm.getName(), status.getDescription()));
                    return false;
                }
            }
        }
        return true;
    }

    private Map<String, String> args(DM dm) {
        // The params map from genUpgradeParams is extended in place with unzip, the model's
        // integer category and the app group.
        @SuppressWarnings("unchecked")
        Map<String, String> args = (Map<String, String>) SelfUpgradeService.genUpgradeParams(dm).get("params");
        args.put("unzip", String.valueOf(UpgradeUtil.isUnzip()));
        args.put("category", Integer.toString(param.getUpgradeModel().getIntValue()));
        args.put("appGroup", param.getAppGroup());
        return args;
    }

    /**
     * 轮询部署结果直到结束或超时
     */
    private PollingPools.UpdateStatus poll(boolean isSelf, JSONObject conf, String taskId, long timeout) throws InterruptedException {
        // The deadline is checked before each sleep, so the last query may come up to one interval
        // after it. Example: a timeout of 10000 ms gives about five queries, at roughly 2, 4, 6, 8
        // and 10 seconds.
        long deadline = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(POLL_INTERVAL);
            JSONObject data = isSelf ? MserviceApiUtil.getUpgradeStatus("p", taskId, "0")
                    : MserviceApiUtil.getUpgradeStatus("p", conf.getString("mserviceUrl"), conf.getString("accessToken"), taskId, "0",
                    conf.getString("tenantNumber"));
            PollingPools.UpdateStatus status = PollingPools.UpdateStatus.getByStatus(data.getString("status"));
            if (status != PollingPools.UpdateStatus.UPDATING) {
                // A status string that matches no known value is reported as ERROR, as is running
                // past the deadline.
                return status == null ? PollingPools.UpdateStatus.ERROR : status;
            }
        }
        return PollingPools.UpdateStatus.ERROR;
    }

    /**
     * 记录数据中心升级后的产品版本
     */
    private void saveVersions() {
        Map<String, ProductInfo> products = param.getPatchInfo().getProductInfo();
        // Each DM's product is looked up in the patch product map; several DMs of one product save
        // the same version again, and DMs with no product entry are skipped.
        for (List<DM> dms : allSegDms) {
            for (DM dm : dms) {
                ProductInfo product = products.get(dm.getProductNumber());
                if (product != null) {
                    VersionRecordService.saveCurrVersion(dataCenter.getCenterId(), product.getNumber(), product.getVersion(),
                            product.getDisplayName(), dm.getIsv(), product.getFormatVer());
                }
            }
        }
    }
}
