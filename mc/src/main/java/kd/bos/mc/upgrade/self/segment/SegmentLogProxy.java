/*
 * Wraps a stage to record its progress in a JSON status log around its run. Before the stage runs,
 * the matching entry in segmentLogs gets a start time and the log is written. Afterwards the entry
 * gets its elapsed time, its result status and its percent, which also becomes the overall
 * progress. On failure, or for the last stage, the overall stat is set to the result and process
 * to 100, and the log is written again.
 */
package kd.bos.mc.upgrade.self.segment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.log.LoggerBuilder;
import kd.bos.log.StatusLogHelper;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.mc.upload.SepLangPatchState;

import org.slf4j.Logger;

public class SegmentLogProxy extends Segment {

    private static final Logger logger = LoggerBuilder.gotLogger(SepLangPatchState.class);

    private Segment segment;

    private StatusLogHelper statusLogHelper;

    private JSONObject statusLog;

    private JSONArray segmentLogs;

    /**
     * False for the last stage. Together with a failed result, it decides when the overall log is
     * closed.
     */
    private boolean hasNext;

    private boolean result;

    public SegmentLogProxy(Segment segment, JSONObject statusLog, JSONArray segmentLogs, boolean hasNext) {
        super(segment.getUpdateId(), segment.getProcessCode());
        this.segment = segment;
        statusLogHelper = new StatusLogHelper(getUpdateId());
        this.statusLog = statusLog;
        this.segmentLogs = segmentLogs;
        this.hasNext = hasNext;
    }

    @Override
    public boolean execute() {
        logger.info("updateId -- {} segment {} begin execute.", getUpdateId(), getName());
        updateBeforeSegmentLog();
        statusLogHelper.updateLog(statusLog.toJSONString());
        result = segment.execute();
        updateAfterSegmentLog();
        // Example: a stage whose entry has percent 60 and which succeeds with another stage to
        // follow leaves process at 60. If it fails, stat becomes the failed status and process
        // becomes 100.
        if (!result || !hasNext) {
            statusLog.put("stat", getResult());
            statusLog.put("process", "100");
        }
        statusLogHelper.updateLog(statusLog.toJSONString());
        logger.info("updateId -- {} segment {} end execute. result is {}", getUpdateId(), getName(), result);
        return result;
    }

    public void updateBeforeSegmentLog() {
        for (Object seg : segmentLogs) {
            Map<String,Object> segmentLog = (Map<String,Object>) seg;
            // Entries are matched by process code, and only the first match is updated. With no
            // match, only the info list is set.
            if (segment.getProcessCode().getProcessCode().equals(segmentLog.get("processCode"))) {
                segmentLog.put("processStartTime", System.currentTimeMillis());
                break;
            }
        }
        statusLog.put("info", segmentLogs);
    }

    public void updateAfterSegmentLog() {
        // consumingTime is the time this segment took: now minus its own start.
        for (Object seg : segmentLogs) {
            Map<String,Object> segmentLog = (Map<String,Object>) seg;
            if (segment.getProcessCode().getProcessCode().equals(segmentLog.get("processCode"))) {
                // Relies on the processStartTime set by updateBeforeSegmentLog for the same entry.
                segmentLog.put("consumingTime", System.currentTimeMillis() - (Long) segmentLog.get("processStartTime"));
                segmentLog.put("status", getResult());
                statusLog.put("process", segmentLog.get("percent"));
                break;
            }
        }
        statusLog.put("info", segmentLogs);
    }

    public String getResult() {
        return result ? UpgradeStatus.SUCCESS.getStatus() : UpgradeStatus.FAILED.getStatus();
    }
}
