/*
 * Reads cluster records from mc_environment_entity, together with related tenant, data center and
 * upgrade-status records, and returns loaded entities, single field values or derived sets. Every
 * method is static and stateless, and each call runs its own query, so repeated calls go back to
 * the store. Lookups by id or number return null when no cluster row matches. Advanced settings
 * come from the cluster's advanceconfig entries, either through getClusterAdvanceCfg and
 * getInteger here or through AdvanceConfigHelper for the upgrade queue and rebuild sizes.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.mc.utils.AdvanceConfigHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 集群(mc_environment_entity)查询服务
 */
public class EnvironmentService {

    private static final String ENTITY = "mc_environment_entity";

    public static Environment getEnvironment(long envId) {
        // Only the listed fields are selected, so a property that the Environment wrapper needs
        // must be named here to be loaded.
        DynamicObject env = BusinessDataServiceHelper.loadSingle(ENTITY,
                "id,number,name,isusekdcloud,serviceurl,appstoremachine,path,url,static_rs_machine,static_rs_path,"
                        + "region,pid,cname,xconsoleukey,xapiclientid,xapiclientsecret",
                new QFilter[]{new QFilter("id", "=", envId)});
        return Objects.isNull(env) ? null : new Environment(env);
    }

    /**
     * 发布到zookeeper所需的集群完整信息(含配置分录、redis、绿集群)
     */
    public static DynamicObject[] getDeployInfo(Object[] envIds) {
        // Loads every cluster whose id is in envIds in one query, including the entryentity config
        // rows with their encryption flag. An id with no matching cluster is simply absent from
        // the array.
        return BusinessDataServiceHelper.load(ENTITY,
                "id,number,name,zkurl,zkrootpath,zkusername,zkpassword,bgcluster,isgreencluster,greencluster,"
                        + "redisalgo,rediscache,redissession,entryentity.confproperty,entryentity.value,"
                        + "entryentity.isencrypt",
                new QFilter[]{new QFilter("id", "in", envIds)});
    }

    /**
     * 集群下是否存在租户
     */
    public static boolean containsTenant(Long envId) {
        return QueryServiceHelper.exists("mc_tenants", new QFilter[]{new QFilter("cluster", "=", envId)});
    }

    /**
     * 集群下全部租户中已启用的数据中心主键
     */
    public static Set<String> getEnableDcIds(Long envId) {
        // The LinkedHashSet keeps the order in which data centers come back and drops duplicate
        // ids, which are returned as strings.
        Set<String> dcIds = new LinkedHashSet<>();
        List<Long> tenantIds = getTenantIds(envId);
        // When the cluster has no tenants, the empty set is returned without querying data
        // centers.
        if (tenantIds.isEmpty()) {
            return dcIds;
        }
        // Keeps only data centers whose enable flag is "1" and whose tenantid is one of this
        // cluster's tenants.
        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity", "id",
                new QFilter[]{new QFilter("tenantid", "in", tenantIds), new QFilter("enable", "=", "1")});
        for (DynamicObject dc : dcs) {
            dcIds.add(String.valueOf(dc.getLong("id")));
        }
        return dcIds;
    }

    /**
     * 集群下各租户(编码)已启用的数据中心主键
     */
    public static Map<String, Set<Long>> getEnableDC(long envId) {
        Map<String, Set<Long>> res = new LinkedHashMap<>();
        // Runs one data center query per tenant. A tenant with no enabled data center never gets a
        // key, so the map holds only tenants that have at least one.
        for (DynamicObject t : QueryServiceHelper.query("mc_tenants", "id,billno",
                new QFilter[]{new QFilter("cluster", "=", envId)})) {
            for (DynamicObject dc : QueryServiceHelper.query("mc_datacenter_entity", "id",
                    new QFilter[]{new QFilter("tenantid", "=", t.getLong("id")), new QFilter("enable", "=", "1")})) {
                res.computeIfAbsent(t.getString("billno"), k -> new LinkedHashSet<>()).add(dc.getLong("id"));
            }
        }
        return res;
    }

    /**
     * 集群高级配置值, 未配置时为null
     */
    public static String getClusterAdvanceCfg(Long envId, String key) {
        // Loads only the advanceconfig entries of one cluster. A missing cluster gives null, the
        // same result as a missing key.
        DynamicObject env = BusinessDataServiceHelper.loadSingle(ENTITY, "advanceconfig.advancekey,advanceconfig.advancevalue",
                new QFilter[]{new QFilter("id", "=", envId)});
        if (Objects.isNull(env)) {
            return null;
        }
        // Entries are scanned in stored order and the first whose advancekey equals key wins, so a
        // duplicated key returns its first value.
        for (DynamicObject cfg : env.getDynamicObjectCollection("advanceconfig")) {
            if (StringUtils.equals(key, cfg.getString("advancekey"))) {
                return cfg.getString("advancevalue");
            }
        }
        return null;
    }

    /**
     * 整数类型的集群高级配置, 未配置或非数字时取默认值
     */
    public static int getInteger(long envId, String key, int defaultValue) {
        String value = getClusterAdvanceCfg(envId, key);
        // The value is trimmed before both the numeric check and the parse, so " 12 " yields 12. A
        // null, blank or non-numeric value such as "abc" yields defaultValue.
        if (StringUtils.isBlank(value) || !kd.bos.util.StringUtils.isNumeric(value.trim())) {
            return defaultValue;
        }
        return Integer.parseInt(value.trim());
    }

    public static String getEnvNumber(long envId) {
        return getString(envId, "number");
    }

    public static String getZKUrl(long envId) {
        return getString(envId, "zkurl");
    }

    public static String getZKRootPath(long envId) {
        return getString(envId, "zkrootpath");
    }

    /**
     * 按集群编码取主键, 不存在时为null
     */
    public static Long getEnvironmentId(String envNumber) {
        // Returns the id of the single row found for the number, or null when none matches.
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "id",
                new QFilter[]{new QFilter("number", "=", envNumber)});
        return Objects.isNull(env) ? null : env.getLong("id");
    }

    /**
     * 集群最近一次成功升级中 cosmic_biz 的目标版本, 无记录时为null
     */
    public static String getEnvBizVersion(Long envId) {
        // Rows come newest first by createtime, so the newest successful record that names the
        // product with a matching version wins. Older records are consulted only when newer ones
        // are blank, unsuccessful or lack it.
        DynamicObjectCollection rows = QueryServiceHelper.query("mc_upgrade_status", "statuslog",
                new QFilter[]{new QFilter("envid", "=", envId)}, "createtime desc");
        for (DynamicObject row : rows) {
            String log = row.getString("statuslog");
            if (StringUtils.isBlank(log)) {
                continue;
            }
            JSONObject statusLog = JSON.parseObject(log);
            // Only records whose stat equals the SUCCESS status and that list productNumbers are
            // considered.
            if (!UpgradeStatus.SUCCESS.getStatus().equals(statusLog.getString("stat"))
                    || StringUtils.isBlank(statusLog.getString("productNumbers"))) {
                continue;
            }
            // productNumbers and dstVersion are parallel lists separated by "|". With
            // productNumbers "p1|p2", dstVersion "v1|v2" and COSMIC_BIZ_NUMBER equal to "p2",
            // index is 1 and "v2" is returned.
            List<String> products = Arrays.asList(statusLog.getString("productNumbers").split("\\|"));
            String[] versions = StringUtils.isBlank(statusLog.getString("dstVersion")) ? new String[0]
                    : statusLog.getString("dstVersion").split("\\|");
            int index = products.indexOf(Constants.COSMIC_BIZ_NUMBER);
            // If the product is absent, or dstVersion has fewer entries than the product's
            // position, this record is skipped and the loop moves to the next older one.
            if (index >= 0 && index < versions.length) {
                return versions[index];
            }
        }
        return null;
    }

    /**
     * 集群级配置分录(confproperty, value), 集群不存在时为null
     */
    public static DynamicObjectCollection getClusterConfigs(String envNumber) {
        // Returns the entry collection of the loaded cluster; confproperty and value are the only
        // entry fields selected.
        DynamicObject env = BusinessDataServiceHelper.loadSingle(ENTITY, "entryentity.confproperty,entryentity.value",
                new QFilter[]{new QFilter("number", "=", envNumber)});
        return Objects.isNull(env) ? null : env.getDynamicObjectCollection("entryentity");
    }

    public static String getEnvType(String envNumber) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "envtype",
                new QFilter[]{new QFilter("number", "=", envNumber)});
        return Objects.isNull(env) ? null : env.getString("envtype");
    }

    /**
     * 集群的monitor数据源(monitordb)及实例名(dbinstance)
     */
    public static DynamicObject getMonitorDbInfo(String envNumber) {
        // Returns the whole loaded object, or null when no cluster has that number; callers read
        // monitordb and dbinstance from it.
        return BusinessDataServiceHelper.loadSingle(ENTITY, "monitordb,dbinstance",
                new QFilter[]{new QFilter("number", "=", envNumber)});
    }

    /**
     * Shared by the single-field getters: it queries just that field for the cluster id and
     * returns its string value, or null when the id is not found.
     */
    private static String getString(long envId, String field) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, field, new QFilter[]{new QFilter("id", "=", envId)});
        return Objects.isNull(env) ? null : env.getString(field);
    }

    /**
     * Collects the id of every tenant whose cluster field equals envId; the list is empty when
     * there are none.
     */
    private static List<Long> getTenantIds(Long envId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject t : QueryServiceHelper.query("mc_tenants", "id",
                new QFilter[]{new QFilter("cluster", "=", envId)})) {
            ids.add(t.getLong("id"));
        }
        return ids;
    }

    /**
     * 同一数据库服务器上同时升级的数据中心数上限
     */
    public static int getMaxQ(Long envId) {
        // Goes through AdvanceConfigHelper rather than getInteger, so the default and the parsing
        // rules are the helper's.
        return new AdvanceConfigHelper(envId).getMaxQueueSize();
    }

    /**
     * 数据中心升级后并行重建的数据中心数
     */
    public static int getRebuildParallelSize(long envId) {
        // Reads the advanced key mc.upgrade.rebuildparallelsize through AdvanceConfigHelper and
        // falls back to 5.
        return AdvanceConfigHelper.getInt(envId, "mc.upgrade.rebuildparallelsize", 5);
    }
}
