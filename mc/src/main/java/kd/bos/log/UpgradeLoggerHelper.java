/*
 * Each message goes both to SLF4J and into a static in-memory map shared by all instances in the
 * JVM, keyed by update id and process code; getFormatLog reads a copy of one key's entries.
 */
package kd.bos.log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.utils.DateUtils;

import org.slf4j.Logger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 升级步骤日志，按升级id及步骤记录
 */
public class UpgradeLoggerHelper {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeLoggerHelper.class);

    /**
     * Keys look like 42_X for update id 42 and process code X; the concurrent map and
     * copy-on-write lists let writers append while readers copy.
     */
    private static final Map<String, List<JSONObject>> LOGS = new ConcurrentHashMap<>();

    private final long envId;
    private final long updateId;
    private final ProcessCode processCode;

    public UpgradeLoggerHelper(long envId, long updateId, ProcessCode processCode) {
        this.envId = envId;
        this.updateId = updateId;
        this.processCode = processCode;
    }

    public void info(String msg) {
        LOGGER.info(msg);
        append("INFO", msg);
    }

    public void warn(String msg) {
        LOGGER.warn(msg);
        append("WARN", msg);
    }

    public void error(String msg) {
        LOGGER.error(msg);
        append("ERROR", msg);
    }

    public long getUpdateId() {
        return updateId;
    }

    /**
     * 读取某次升级某一步骤的日志
     */
    public static JSONArray getFormatLog(long updateId, String processCode) {
        JSONArray logs = new JSONArray();
        // An unknown key yields an empty array; the caller's processCode must equal the
        // getProcessCode value used when writing.
        logs.addAll(LOGS.getOrDefault(updateId + "_" + processCode, new CopyOnWriteArrayList<>()));
        return logs;
    }

    private void append(String level, String msg) {
        JSONObject log = new JSONObject();
        log.put("envId", envId);
        log.put("level", level);
        log.put("time", DateUtils.getTime());
        log.put("msg", msg);
        // computeIfAbsent creates each list once even under concurrent first writes.
        LOGS.computeIfAbsent(updateId + "_" + processCode.getProcessCode(), k -> new CopyOnWriteArrayList<>()).add(log);
    }
}
