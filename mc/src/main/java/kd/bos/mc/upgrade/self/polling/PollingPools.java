/*
 * Polls a remote deployment service for the status of each upgrade task in the current step, and
 * releases a waiting caller once all of that step's tasks have finished. The caller sets a
 * CountDownLatch, fills the task map with task ids mapped to log ids, and starts the poller. A
 * single background thread then queries each task through getStatus, writes any final status to
 * the task's log, removes the task, and waits five seconds between passes. When the map becomes
 * empty the latch is counted down. A failure in the loop stops the thread and also counts the
 * latch down, so the waiting caller does not stay blocked.
 */
package kd.bos.mc.upgrade.self.polling;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.log.DMLoggerHelper;
import kd.bos.log.LoggerBuilder;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class PollingPools {

    private static final Logger logger = LoggerBuilder.gotLogger(PollingPools.class);

    /**
     * Sent as the logid value in every status request.
     */
    public static final String DEFAULT_LOG_ID = "0";

    private static final long INTERVAL = 5000;

    private long updateId;

    private long datecenterId;

    /**
     * Guards the single polling thread. start launches a thread only while this is false, and the
     * loop runs while it is true. It is volatile so that changes made by stop and by the exception
     * path are seen across threads.
     */
    private volatile boolean isRunning = false;

    /**
     * Maps task id to log id for the current step only; addTasks replaces the whole content. Concurrent, as the
     * polling thread iterates it while the segment thread fills it.
     */
    private Map<String, Long> tasks = new ConcurrentHashMap<>();

    /**
     * Latch of the step being awaited, replaced for each step. The polling thread reads it when
     * the map empties, so it must be set before that step's tasks are added.
     */
    private volatile CountDownLatch countDownLatch;

    public PollingPools(long updateId, long datacenterId) {
        this.updateId = updateId;
        this.datecenterId = datacenterId;
    }

    /**
     * Synchronized so that concurrent calls launch at most one thread. A later call launches a new
     * thread only after isRunning has been cleared by stop or by a failed pass.
     */
    public synchronized void start() {
        if (!isRunning) {
            isRunning = true;
            ThreadPools.executeOnceIncludeRequestContext("pollingPools-" + updateId, new PollingThread());
        }
    }

    /**
     * Clears the map before copying, so tasks left from an earlier step are not polled again.
     */
    public void addTasks(Map<String,Long> tasks) {
        this.tasks.clear();
        this.tasks.putAll(tasks);
    }

    public class PollingThread implements Runnable{


        @Override
        public void run() {

            try {
                while (isRunning) {
                    logger.info("current task size is {}", tasks.size());
                    // Removal goes through this iterator, which the concurrent map's key set
                    // supports while another thread writes to the map.
                    Iterator<String> it = tasks.keySet().iterator();
                    while (it.hasNext()) {
                        String taskId = it.next();
                        JSONObject status = getStatus(taskId);
                        // A failed query returns an object with no status field. String.valueOf
                        // then yields "null", which matches no code, so the task resolves to ERROR
                        // and is removed like a finished one.
                        UpdateStatus enumStatus = UpdateStatus.getByStatus(String.valueOf(status.get("status")));
                        // Every state except UPDATING is final: its status is written to the
                        // task's log and the task leaves the map.
                        if (enumStatus != UpdateStatus.UPDATING) {
                            DMLoggerHelper.updateStatus(tasks.get(taskId), enumStatus);
                            it.remove();
                        }
                        // Checked after each task, so the latch is released on the pass that
                        // removes the last task. A map that is already empty skips the inner loop
                        // and releases nothing.
                        if (tasks.isEmpty()) {
                            logger.info("release current step");
                            releaseStep();
                        }
                    }

                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        logger.error("poling thread is interrupted. updateId {}", updateId, e);
                    }
                }
            } catch (Exception e) {
                logger.error("轮询阶段升级结果异常，updateId {}", updateId, e);
                isRunning = false;
                releaseStep();
            }

        }
    }

    private void releaseStep() {
        countDownLatch.countDown();
    }

    public JSONObject getStatus(String taskId) {
        return get4MC(taskId);
    }

    /**
     * Sends the request from genGetStatusParams through the dispatch service. The reply must be
     * non-null and carry success true. Its data object, or an empty object when data is absent, is
     * returned with taskid added. On any failure the error is logged and an empty object is
     * returned.
     */
    private JSONObject get4MC(String taskId){
        JSONObject res = new JSONObject();
        Map<String,Object> params = genGetStatusParams(taskId);
        try {
            Map<String,Object> result = (Map<String,Object>) DispatchServiceHelper.invokeBOSService("MQDeployService", "deployMC",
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
            JSONObject data = resp.getJSONObject("data");
            if (Objects.nonNull(data)) {
                res = data;
            }
            res.put("taskid", taskId);

        } catch (Exception e) {
            String details = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(details);
            String s = StringUtils.isEmpty(e.getMessage()) ? details : e.getMessage();
        }
        return res;
    }

    /**
     * Builds the request: type "p" with a nested params map holding the task id, and
     * DEFAULT_LOG_ID as logid.
     */
    public Map<String,Object> genGetStatusParams(String taskId) {
        Map<String,Object> res = new HashMap<>();
        Map<String,Object> params = new HashMap<>();

        params.put("taskid", taskId);
        params.put("logid", DEFAULT_LOG_ID);

        res.put("type", "p");
        res.put("params", params);

        return res;
    }

    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    /**
     * Only clears the flag. A running thread finishes its current pass and sleep before it exits,
     * and no latch is released here.
     */
    public void stop() {
        isRunning = false;
    }

    public enum UpdateStatus {
        FAILURE("0", "升级执行失败！"),
        SUCCESS("1", "升级执行成功！"),
        UPDATING("2", "正在升级..."),
        FAILURE_OTHER("3", "升级执行失败！"),
        SUCCESS_WARNING("5", "升级执行成功(有警告)！"),
        ERROR("-1", "获取状态异常");

        private String status;
        private String description;

        UpdateStatus(String status, String description) {
            this.status = status;
            this.description = description;
        }

        public String getStatus() {
            return this.status;
        }

        public String getDescription() {
            return this.description;
        }

        /**
         * Returns null for empty input, ERROR for an unknown code, and the matching constant
         * otherwise. For example, "5" gives SUCCESS_WARNING and "4" gives ERROR.
         */
        public static UpdateStatus getByStatus(String status) {
            if (StringUtils.isEmpty(status)) {
                return null;
            }
            for (UpdateStatus value : values()) {
                if (status.equals(value.status)) {
                    return value;
                }
            }
            return ERROR;
        }
    }
}
