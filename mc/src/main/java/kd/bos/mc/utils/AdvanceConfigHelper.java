/*
 * Reads per-environment advanced upgrade settings, stored as key/value rows in T_MC_ADVANCECONF
 * with FID holding the environment id. An instance loads every row for its environment once, in
 * the constructor, and answers all its instance getters from that snapshot, so later database
 * changes are not seen until a new instance is built. The static methods instead run their own
 * query on each call. Several flags ignore the stored value when the environment is the control
 * center's own (CommonUtils.isMCEnv) and return a fixed answer.
 */
package kd.bos.mc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.service.SelfConfService;

import org.slf4j.Logger;

/**
 * @descript: 高级参数工具类
 */
public class AdvanceConfigHelper {

    private static final Logger logger = LoggerBuilder.gotLogger(AdvanceConfigHelper.class);

    /**
     * Used both as the fallback for mc.upgrade.maxq and as the fixed value for the control
     * center's own environment.
     */
    private static final int DEFAULT_MAX_QUEUE = 3;

    /**
     * 升级模式
     * 0：快速升级
     * 1：标准升级
     */
    public static final String KEY_REBUILD_MODE = "mc.upgrade.rebuild.mode";

    /**
     * 快速升级并行实例个数
     */
    public static final String KEY_REBUILD_PARALLEL_SIZE = "mc.upgrade.rebuild.parallel.size";

    /**
     * 编译升级实例超时时间时间
     */
    public static final String KEY_REBUILD_TIMEOUT = "mc.upgrade.rebuild.timeout";

    /**
     * 重编译实例间隔
     */
    public static final String KEY_REBUILD_INTERVAL = "mc.upgrade.rebuild.interval";

    /**
     * Parameters are bound in order: environment id, then key.
     */
    private static final String SQL_SINGLE_CONFIG = "SELECT FADVANCEVALUE FROM T_MC_ADVANCECONF " +
            " WHERE FID = ? AND FADVANCEKEY = ?;";

    private static final String SQL_CONFIGS = "SELECT FADVANCEVALUE,FADVANCEKEY " +
            " FROM T_MC_ADVANCECONF " +
            " WHERE FID = ? ;";

    /**
     * Built once at class load by defaultConfigMap; every value is a string, e.g.
     * mc.upgrade.dmtimeout is "4800000" (80 * 60 * 1000 ms).
     */
    public static final Map<String, String> DEFAULT_MAP = defaultConfigMap();

    /**
     * Snapshot of all stored rows for envId, filled in the constructor and never refreshed.
     */
    private Map<String, String> configMap;

    private long envId;

    public AdvanceConfigHelper(long envId) {
        this.envId = envId;
        // Runs one query on the base route; a database failure propagates and no instance is
        // created.
        this.configMap = queryConfigs(envId);
    }

    public Map<String, String> getConfigMap() {
        return configMap;
    }

    /**
     * Only the String getters trim; the typed getters parse the raw value, so a stored " 5 " makes
     * getInt throw NumberFormatException.
     */
    public String getConfig(String key) {
        String v = configMap.get(key);
        return v == null ? null : v.trim();
    }

    public String getConfig(String key, String defaultValue) {
        String v = configMap.get(key);
        return v == null ? defaultValue : v.trim();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String v = configMap.get(key);
        // Boolean.parseBoolean ignores case and yields false for anything but "true", so a stored
        // "1" reads as false.
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public int getInt(String key, int defaultValue) {
        String v = configMap.get(key);
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    public long getLong(String key, long defaultValue) {
        String v = configMap.get(key);
        return v == null ? defaultValue : Long.parseLong(v);
    }

    /**
     * 0 when the key is absent; per the mode key, 0 is fast upgrade and 1 standard.
     */
    public int getRebuildMode() {
        return getInt(KEY_REBUILD_MODE, 0);
    }

    /**
     * 获取快速编译模式
     *
     * @param envId 环境id
     * @return 默认为0，快速编译，1为标准编译
     */
    public static int getRebuildMode(long envId) {
        // Queries the table directly instead of a snapshot, so it sees the current row; a
        // non-numeric value throws.
        String v = queryConfig(envId, KEY_REBUILD_MODE);
        return v == null ? 0 : Integer.parseInt(v);
    }

    /**
     * 拼图升级最大进队数
     *
     * @return
     */
    public int getMaxQueueSize() {
        // For the control center's own environment the stored mc.upgrade.maxq is ignored and 3 is
        // returned.
        return CommonUtils.isMCEnv(envId) ? DEFAULT_MAX_QUEUE : getInt("mc.upgrade.maxq", DEFAULT_MAX_QUEUE);
    }

    public boolean isJarVerify() {
        return !CommonUtils.isMCEnv(envId) && getBoolean("mc.upgrade.jarverify", false);
    }

    /**
     * Defaults to true when unset, but is forced to false for the control center's own
     * environment.
     */
    public boolean isMetaRebuild() {
        return !CommonUtils.isMCEnv(envId) && getBoolean("mc.upgrade.metadata", true);
    }

    /**
     * 获取是否禁用元数据的部署
     *
     * @return
     */
    public boolean isDisableMetaRebuild() {
        // Forced to true for the control center's own environment, otherwise read with default
        // false.
        return CommonUtils.isMCEnv(envId) || getBoolean("mc.upgrade.disablerebuild", false);
    }

    /**
     * 升级失败是否忽略，正常情况是需要中断流程的，只有在紧急的情况下可以考虑使用该方式处理
     *
     * @return
     */
    public boolean isIgnoreSegFailed() {
        return CommonUtils.isMCEnv(envId) || getBoolean("mc.upgrade.ignorefailed", false);
    }

    /**
     * 是否拆分数据中心升级
     *
     * @return
     */
    public boolean isSplitDCUpdate() {
        return !CommonUtils.isMCEnv(envId) && getBoolean("mc.upgrade.splitdcupgrade", false);
    }

    public long getUpgradeTimeout() {
        try {
            // The control center's own environment takes its timeout from SelfConfService, not
            // this table; others default to 80 * 60 * 1000 = 4,800,000 ms.
            return Constants.MC_SELF_ENV_ID.equals(envId) ? Long.parseLong(SelfConfService.getMCDMTimeout()) : getLong("mc.upgrade.dmtimeout", 80 * 60 * 1000);

        } catch (Exception e) {
            // Any failure, such as an unparsable timeout string, is logged and falls back to the
            // same 80-minute value.
            logger.error("get upgrade timeout error", e);
            return 80 * 60 * 1000;
        }
    }

    /**
     * 是否同步修改升级状态
     *
     * @param envId
     * @return true允许修改，false不允许修改
     */
    public static boolean isSyncUpgradeState(long envId) {
        String v = queryConfig(envId, "mc.upgrade.syncstate");
        // An absent or empty value means true; otherwise "true" in any case gives true and any
        // other text false.
        if (StringUtils.isNotEmpty(v)) {
            return Boolean.parseBoolean(v);
        }
        return true;
    }

    /**
     * 升级前是否需要校验
     *
     * @param envId 环境id
     * @return true是校验，false是不需要校验
     */
    public static boolean validateBeforeUpgrade(Long envId) {
        String sql = "SELECT FADVANCEVALUE FROM T_MC_ADVANCECONF WHERE FADVANCEKEY = 'mc.validate.before.upgrade' and fid = ? ";
        Object[] params = {envId};
        return DB.query(DBRoute.base, sql, params, rh -> {
            boolean validateBeforeUpgrade = true;
            if (rh.next()) {
                String advanceValue = rh.getString("FADVANCEVALUE");
                // Only the exact, case-sensitive text "false" turns validation off; a missing row,
                // a blank value or "FALSE" keeps it on.
                if (StringUtils.isNotBlank(advanceValue) && StringUtils.equals(advanceValue, "false")) {
                    validateBeforeUpgrade = false;
                }
            }
            return validateBeforeUpgrade;
        });
    }

    /**
     * 获取指定环境的高级配置
     *
     * @param envId
     * @param key
     * @param defaultValue
     * @return
     */
    public static int getInt(long envId, String key, int defaultValue) {
        String v = queryConfig(envId, key);
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    /**
     * 获取指定环境的高级配置
     *
     * @param envId
     * @param key
     * @param defaultValue
     * @return
     */
    public static long getLong(long envId, String key, long defaultValue) {
        String v = queryConfig(envId, key);
        return v == null ? defaultValue : Long.parseLong(v);
    }

    /**
     * 获取重启时校验pod的相关高级配置
     *
     * @param envId 环境id
     * @return 用于校验pod的相关配置
     */
    public static Map<String, Integer> getRestartPodCheckConfig(long envId) {
        // Both keys are fetched in one query; the returned map always ends up holding both.
        String sql = "SELECT FADVANCEKEY, FADVANCEVALUE FROM T_MC_ADVANCECONF WHERE FADVANCEKEY in ('mc.upgrade.restart.podcheck.interval', 'mc.upgrade.restart.podcheck.retrytimes') and fid = ? ";
        Object[] params = {envId};
        Map<String, Integer> data = DB.query(DBRoute.base, sql, params, rh -> {
            Map<String, Integer> result = new HashMap<>(2);
            while (rh.next()) {
                String advanceKey = rh.getString("FADVANCEKEY");
                try {
                    // A value that cannot be read as an int throws here, and the catch below
                    // substitutes that key's default.
                    int advanceValue = rh.getInt("FADVANCEVALUE");
                    // Zero or negative values are replaced by the defaults: 20 for the interval,
                    // 10 for retry times.
                    if (advanceValue <= 0) {
                        switch (advanceKey) {
                            case "mc.upgrade.restart.podcheck.interval":
                                advanceValue = 20;
                                break;
                            case "mc.upgrade.restart.podcheck.retrytimes":
                                advanceValue = 10;
                                break;
                            default:
                                break;
                        }
                    }
                    result.put(advanceKey, advanceValue);
                } catch (Exception ex) {
                    switch (advanceKey) {
                        case "mc.upgrade.restart.podcheck.interval":
                            result.put(advanceKey, 20);
                            break;
                        case "mc.upgrade.restart.podcheck.retrytimes":
                            result.put(advanceKey, 10);
                            break;
                        default:
                            break;
                    }
                }

            }
            return result;
        });
        // Keys with no row get their defaults, so callers can read both entries without null
        // checks.
        if (!data.containsKey("mc.upgrade.restart.podcheck.interval")) {
            data.put("mc.upgrade.restart.podcheck.interval", 20);
        }
        if (!data.containsKey("mc.upgrade.restart.podcheck.retrytimes")) {
            data.put("mc.upgrade.restart.podcheck.retrytimes", 10);
        }
        return data;
    }

    public static Map<String, String> defaultConfigMap() {
        Map<String, String> res = new HashMap<>();
        res.put("mc.upgrade.appstore", "true");
        res.put("mc.upgrade.staticresource", "true");
        res.put("mc.upgrade.clusterrestart", "true");
        res.put("mc.upgrade.jarhotswap", "false");
        res.put("mc.upgrade.datacenter", "true");
        res.put("mc.upgrade.metadata", "true");
        res.put("mc.upgrade.syncstate", "false");
        // Concatenating with the empty string stores the number as text, giving "3".
        res.put("mc.upgrade.maxq", DEFAULT_MAX_QUEUE + StringUtils.getEmpty());
        res.put("mc.upgrade.dmtimeout", 80 * 60 * 1000 + StringUtils.getEmpty());
        res.put("mc.upgrade.prioritydm", StringUtils.getEmpty());
        res.put("mc.upgrade.disablerebuild", "false");
        res.put("mc.upgrade.ignorefailed", "false");
        res.put("mc.upgrade.splitdcupgrade", "false");
        res.put("mc.upgrade.rebuildparallelsize", "5");
        res.put("mc.upgrade.jarverify", "false");
        return res;
    }

    /**
     * 查询指定环境的所有配置
     *
     * @param envId
     * @return
     */
    public static Map<String, String> queryConfigs(long envId) {
        // If a key appears in more than one row for this id, the last row read wins.
        Map<String, String> res = new HashMap<>(16);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = DB.queryDataSet("queryAdvanceConfig",
                DBRoute.base, SQL_CONFIGS, new Object[]{envId})) {
            while (ds.hasNext()) {
                Row r = ds.next();
                res.put(r.getString("FADVANCEKEY"),
                        r.getString("FADVANCEVALUE"));
            }
        }
        return res;
    }

    public static String queryConfig(long envId, String key) {
        // Returns the first matching row's value untrimmed, or null when there is no row.
        return DB.query(DBRoute.base, SQL_SINGLE_CONFIG, new Object[]{envId, key}, rs -> {
            if (rs.next()) {
                return rs.getString("FADVANCEVALUE");
            }
            return null;
        });
    }
}
