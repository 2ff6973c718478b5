/*
 * Runs the data-center upgrade as ordered steps of DM entries. Each DM's upgrade is started
 * through the upgrade service, and the step waits until PollingPools reports that all of its tasks
 * have left UPDATING. Missing tables are repaired first. Then a WAITING log entry is created for
 * every DM with a URL, across all steps. Steps run in order, and a failed step marks the segment
 * failed while later steps still run. The poller is started before the steps and stopped in
 * finally.
 */
package kd.bos.mc.upgrade.self.segment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.log.DMLoggerHelper;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.DM;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeState;
import kd.bos.mc.upgrade.self.DMResponse;
import kd.bos.mc.upgrade.self.ProfileParser;
import kd.bos.mc.upgrade.self.SelfUpgradeService;
import kd.bos.mc.upgrade.self.polling.PollingPools;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class DataCenterUpdate extends SelfSegment {

    private static final Logger logger = LoggerBuilder.gotLogger(DataCenterUpdate.class);

    private PollingPools pollingPools;

    private DMLoggerHelper dmLoggerHelper;

    private boolean ignoredFailed = true;

    private List<List<DM>> orderedDMs;

    /**
     * Cleared by any failed step or exception and never set back, so a single failure fails the
     * whole segment.
     */
    private boolean dmSuccess = true;

    public DataCenterUpdate(long updateId, SelfUpgradeService service, ProfileParser parser) {
        super(updateId, ProcessCode.DATACNETER_UPDATE, service, parser);
        this.pollingPools = new PollingPools(updateId, Constants.MC_SELF_DATACENTER_ID);
        this.orderedDMs = parser.getOrderedDMs();
        dmLoggerHelper = new DMLoggerHelper(updateId, Constants.MC_SELF_DATACENTER_ID);
    }

    @Override
    public boolean execute() {
        try {
            repairTables();
            // An empty step list fails the segment, although the table repair has already run.
            if (orderedDMs.isEmpty()) {
                logger.error("order dm is empty.");
                return false;
            }
            initDMLog();
            pollingPools.start();
            for (List<DM> dms : orderedDMs) {
                if (!stepExecute(dms)) {
                    dmSuccess = false;
                }
            }
        } catch (Exception e) {
            logger.error("exception in execute datacenter update, updateId - {}", getUpdateId(), e);
            // An exception, such as a task id that does not parse as a number, skips the remaining
            // steps.
            dmSuccess = false;
        } finally {
            pollingPools.stop();
        }
        return dmSuccess;
    }

    private void repairTables() {
        boolean isRepaired = service.repairMissingTables();
        logger.info("repair missing tables, {}",  isRepaired);
    }

    /**
     * Marks each DM READY, invokes its upgrade, stores the returned task id on its log and maps
     * that id to the log id. It then blocks until the poller releases the latch. The step succeeds
     * when dmLoggerHelper reports success for all of its log ids.
     */
    public boolean stepExecute(List<DM> dms) {
        if (dms.isEmpty()) {
            return true;
        }
        Map<String,Long> taskLogMap = new HashMap<>(dms.size());

        // A fresh one-count latch is given to the poller before any task is added, so the poller
        // cannot count this step's tasks against the previous step's latch.
        CountDownLatch latch = new CountDownLatch(1);
        pollingPools.setCountDownLatch(latch);
        for (DM dm : dms) {
            // Requires the log id set by initDMLog. A DM skipped there for an empty URL has none
            // and is skipped here too.
            if (StringUtils.isEmpty(dm.getLogId())) {
                continue;
            }
            long logId = Long.parseLong(dm.getLogId());
            dmLoggerHelper.updateStatus(logId, UpgradeState.READY);
            DMResponse dmResponse = service.invokeUpgrade(dm);
            dmLoggerHelper.updateTaskId(logId, Long.parseLong(dmResponse.getTaskId()));
            taskLogMap.put(dmResponse.getTaskId(), logId);
        }
        // A step with no DMs carrying a log id succeeds without waiting.
        if (taskLogMap.isEmpty()) {
            return true;
        }
        pollingPools.addTasks(taskLogMap);
        // Starts the poller again when an earlier pass ended on an exception.
        pollingPools.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            logger.error("等待阶段轮询结果时线程中断， updateId {}", getUpdateId());
            return false;
        }

        // 基于polling pools升级结果
        return dmLoggerHelper.success(taskLogMap.values());

    }

    /**
     * Runs over all steps before any of them executes, so every DM with a URL already has a
     * WAITING log and a log id. DMs without a URL get neither.
     */
    private void initDMLog() {
        for (List<DM> orderedDM : orderedDMs) {
            for (DM dm : orderedDM) {
                String dmUrl = dm.getDmUrl();
                if (StringUtils.isEmpty(dmUrl)) {
                    continue;
                }
                long logId = dmLoggerHelper.initDMLog(UpgradeState.WAITING.getEnumName(),
                    dmUrl, getProcessCode().getProcessCode());
                dm.setLogId(String.valueOf(logId));
            }
        }
    }
}
