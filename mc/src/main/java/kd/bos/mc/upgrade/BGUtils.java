/*
 * Reads and rewrites blue-green cluster settings kept on environment, tenant and data-center
 * records through the ORM query, load and save helpers. Most lookups go through queryEnv, which
 * fetches one environment row by id with only the needed fields; callers read a missing row as 0
 * or false. Upgrade code asks isBGDeploy and getClusterId4Update which cluster to upgrade. The
 * check methods build user-facing messages before a release or switch, and execBGClusterToggle
 * swaps the roles of a blue cluster and its green cluster and moves the tenants across. Nothing is
 * kept between calls except constants.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * 蓝绿部署工具。蓝集群(bgcluster)通过 greencluster 引用其绿集群(isgreencluster),
 * 数据中心的元数据库A供蓝集群使用, 元数据库B供绿集群使用。
 */
public class BGUtils {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(BGUtils.class);

    private static final String ENV_ENTITY = "mc_environment_entity";
    private static final String DC_ENTITY = "mc_datacenter_entity";
    /**
     * 系统参数: 是否启用蓝绿部署
     */
    private static final String KEY_BG_DEPLOY = "mc.bgdeploy.enable";
    /**
     * Entry lists on the data-center record that hold the database rows for meta database A and B;
     * checkMetaSettings is given one of them by name.
     */
    private static final String META_A_LIST = "entryentitya";
    private static final String META_B_LIST = "entryentityb";
    /**
     * Split-database id that marks a row as the meta database; getMetaDataBase also writes it into
     * new rows and uses it to find the key record.
     */
    private static final String META_DB_ID = "sys.meta";

    public static boolean enableBGDeploy() {
        return CommonUtils.getSystemBoolean(KEY_BG_DEPLOY);
    }

    /**
     * 启用蓝绿部署且集群配置为蓝绿集群
     */
    public static boolean isBGDeploy(long clusterId) {
        // The system switch is checked first, so with it off no environment query is made and
        // every cluster counts as not blue-green.
        if (!enableBGDeploy()) {
            return false;
        }
        DynamicObject env = queryEnv(clusterId, "bgcluster");
        return Objects.nonNull(env) && env.getBoolean("bgcluster");
    }

    /**
     * 集群或其绿集群正在升级
     */
    public static boolean isBGUpdating(long clusterId) {
        // The cluster's own state is checked first; the green cluster is looked up only when the
        // cluster itself is not updating.
        if (UpgradeUtil.isUpdating(clusterId)) {
            return true;
        }
        // 0 means no green cluster is configured, so the second updating check is skipped.
        long greenId = isExistGreenCluster(clusterId);
        return greenId != 0L && UpgradeUtil.isUpdating(greenId);
    }

    public static boolean isCurrentGreen(long clusterId) {
        DynamicObject env = queryEnv(clusterId, "isgreencluster");
        return Objects.nonNull(env) && env.getBoolean("isgreencluster");
    }

    /**
     * 集群引用的绿集群主键, 未配置时为0
     */
    public static long isExistGreenCluster(long clusterId) {
        DynamicObject env = queryEnv(clusterId, "greencluster");
        // A missing environment row gives 0, the same value callers treat as no green cluster
        // configured.
        return Objects.isNull(env) ? 0L : env.getLong("greencluster");
    }

    /**
     * 执行升级的集群: 蓝绿部署且配置了绿集群时为绿集群, 否则为集群本身
     */
    public static long getClusterId4Update(long clusterId) {
        // Example: cluster 10 references green 20; with the switch on and bgcluster set the result
        // is 20, while with the switch off or bgcluster cleared it stays 10 even though 20 is
        // configured.
        long greenId = isBGDeploy(clusterId) ? isExistGreenCluster(clusterId) : 0L;
        return greenId == 0L ? clusterId : greenId;
    }

    /**
     * 引用该绿集群的蓝集群主键, 不存在时为0
     */
    public static long getBlueClusterId(Long greenClusterId) {
        // Only enabled environments are searched, and only one id is returned even if several
        // reference the same green cluster.
        DynamicObject env = QueryServiceHelper.queryOne(ENV_ENTITY, "id", new QFilter[]{
                new QFilter("greencluster", "=", greenClusterId), new QFilter("enable", "=", "1")});
        return Objects.isNull(env) ? 0L : env.getLong("id");
    }

    /**
     * 租户所在集群主键, 租户不存在时为0
     */
    public static long getClusterId(long tenantId) {
        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "cluster",
                new QFilter[]{new QFilter("id", "=", tenantId)});
        return Objects.isNull(tenant) ? 0L : tenant.getLong("cluster");
    }

    /**
     * 已被蓝集群引用的绿集群主键
     */
    public static Collection<Long> getChosenGreenClusterId() {
        List<Long> ids = new ArrayList<>();
        // Disabled environments are ignored and rows without a green reference (0) are dropped; a
        // green id referenced by several enabled clusters is added once per reference.
        for (DynamicObject env : QueryServiceHelper.query(ENV_ENTITY, "greencluster",
                new QFilter[]{new QFilter("enable", "=", "1")})) {
            long greenId = env.getLong("greencluster");
            if (greenId != 0L) {
                ids.add(greenId);
            }
        }
        return ids;
    }

    /**
     * 蓝绿发布、切换前检查: 绿集群已配置且各数据中心已配置元数据库B
     */
    public static String checkBGSettings(Long clusterId) {
        // Without a green cluster the B-side database check is not run; the message names the
        // cluster by its number, or by its id when the environment row is missing.
        if (isExistGreenCluster(clusterId) == 0L) {
            DynamicObject env = queryEnv(clusterId, "number");
            return String.format("集群[%s]未配置绿集群；", Objects.isNull(env) ? clusterId : env.getString("number"));
        }
        return checkDcBSettings(clusterId);
    }

    /**
     * 启用蓝绿升级前检查: 集群下启用的数据中心均已配置元数据库A
     */
    public static String checkDcASettings(Long clusterId) {
        return checkMetaSettings(clusterId, META_A_LIST, "A");
    }

    /**
     * 蓝绿升级前检查: 集群下启用的数据中心均已配置元数据库B
     */
    public static String checkDcBSettings(Long clusterId) {
        return checkMetaSettings(clusterId, META_B_LIST, "B");
    }

    private static String checkMetaSettings(Long clusterId, String metaList, String side) {
        // Data centers are reached through the tenants on this cluster, so the cluster id is first
        // turned into tenant ids.
        List<Long> tenantIds = new ArrayList<>();
        for (DynamicObject t : QueryServiceHelper.query("mc_tenants", "id",
                new QFilter[]{new QFilter("cluster", "=", clusterId)})) {
            tenantIds.add(t.getLong("id"));
        }
        // A cluster with no tenants has nothing to check and is reported as passing (null).
        if (tenantIds.isEmpty()) {
            return null;
        }
        // Only enabled data centers are loaded, with just the name and the dbid column of the
        // chosen entry list.
        DynamicObject[] dcs = BusinessDataServiceHelper.load(DC_ENTITY, "name," + metaList + ".dbid",
                new QFilter[]{new QFilter("tenantid", "in", tenantIds), new QFilter("enable", "=", "1")});
        StringBuilder msg = new StringBuilder();
        for (DynamicObject dc : dcs) {
            boolean hasMeta = false;
            DynamicObjectCollection dbs = dc.getDynamicObjectCollection(metaList);
            for (DynamicObject db : dbs) {
                String dbId = db.getString("dbid");
                // dbid may hold several ids; a row counts when any part from
                // CommonUtils.getSplitArray equals sys.meta, and one such row is enough for the
                // data center.
                if (dbId != null && CommonUtils.getSplitArray(dbId).contains(META_DB_ID)) {
                    hasMeta = true;
                    break;
                }
            }
            if (!hasMeta) {
                // The name may be a localized value, in which case the current locale's text is
                // used.
                Object name = dc.get("name");
                msg.append(String.format("数据中心[%s]未配置元数据库%s；",
                        name instanceof OrmLocaleValue ? ((OrmLocaleValue) name).getLocaleValue() : name, side));
            }
        }
        // Null means every data center passed; otherwise the result holds one message per failing
        // data center, joined back to back.
        return msg.length() == 0 ? null : msg.toString();
    }

    /**
     * 蓝绿集群切换: 绿集群成为蓝集群并接管租户, 原蓝集群成为其绿集群
     */
    public static void execBGClusterToggle(Long clusterId) {
        // A missing blue row or a missing green reference stops the switch before anything is
        // changed.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(clusterId, ENV_ENTITY);
        long greenId = isExistGreenCluster(clusterId);
        if (Objects.isNull(blue) || greenId == 0L) {
            throw new UpdateException("集群未配置绿集群，无法进行蓝绿集群切换。");
        }
        DynamicObject green = BusinessDataServiceHelper.loadSingle(greenId, ENV_ENTITY);
        // Roles are swapped in memory: the green becomes blue and points to the old blue as its
        // green, and the old blue becomes green with no green reference. Example: blue 10 with
        // green 20 ends as 20 blue referencing 10, and 10 green.
        green.set("bgcluster", true);
        green.set("isgreencluster", false);
        green.set("greencluster", blue);
        blue.set("bgcluster", false);
        blue.set("isgreencluster", true);
        blue.set("greencluster", null);

        // Tenants are loaded by the old blue id, so every tenant on cluster 10 is repointed to 20.
        DynamicObject[] tenants = BusinessDataServiceHelper.load("mc_tenants", "cluster",
                new QFilter[]{new QFilter("cluster", "=", clusterId)});
        for (DynamicObject tenant : tenants) {
            tenant.set("cluster", green);
        }
        // Environment rows are saved first, then the tenants, in two separate save calls.
        SaveServiceHelper.save(new DynamicObject[]{blue, green});
        SaveServiceHelper.save(tenants);
        LOGGER.info("蓝绿集群切换完成, 蓝集群:{} -> {}", clusterId, greenId);
    }

    /**
     * 将蓝集群的配置项及高级配置同步到绿集群
     */
    public static void syncBlueConfigs(long blueClusterId, Long greenClusterId) {
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(blueClusterId, ENV_ENTITY);
        DynamicObject green = BusinessDataServiceHelper.loadSingle(greenClusterId, ENV_ENTITY);
        // Both environments must exist; otherwise nothing is copied.
        if (Objects.isNull(blue) || Objects.isNull(green)) {
            throw new UpdateException("蓝绿集群数据不存在。");
        }
        DynamicObjectCollection greenConfigs = green.getDynamicObjectCollection("entryentity");
        // The green cluster's own config rows are dropped first, so afterwards it holds one row
        // per blue row, in blue order, with the six listed fields copied.
        greenConfigs.clear();
        for (DynamicObject conf : blue.getDynamicObjectCollection("entryentity")) {
            DynamicObject row = greenConfigs.addNew();
            for (String key : new String[]{"confproperty", "value", "value_tag", "isdelete", "isencrypt", "seq"}) {
                row.set(key, conf.get(key));
            }
        }
        DynamicObjectCollection greenAdvance = green.getDynamicObjectCollection("advanceconfig");
        // Advanced config is replaced the same way, copying only key and value.
        greenAdvance.clear();
        for (DynamicObject conf : blue.getDynamicObjectCollection("advanceconfig")) {
            DynamicObject row = greenAdvance.addNew();
            row.set("advancekey", conf.get("advancekey"));
            row.set("advancevalue", conf.get("advancevalue"));
        }
        // Only the green environment is saved; the blue one is only read.
        SaveServiceHelper.save(new DynamicObject[]{green});
    }

    /**
     * 复制数据中心: 编码加 _copy, 新数据中心未启用、未同步, 数据库配置随之复制
     */
    public static void copyDataCenter(DataCenter dataCenter) {
        // The DataCenter passed in is changed in place, so callers cannot use it as the source
        // afterwards; the copy is saved under the same tenant.
        dataCenter.setCenterId(null);
        dataCenter.setCode(dataCenter.getCode() + "_copy");
        dataCenter.setDefault(false);
        dataCenter.setSynchronize(false);
        dataCenter.getDataBaseList().forEach(db -> db.setExist(false));
        try {
            DataCenterService.saveDataCenter(dataCenter, dataCenter.getTenantId());
        } catch (Exception e) {
            LOGGER.error("copy data center error.", e);
            throw new UpdateException(e.getMessage());
        }
    }

    /**
     * 数据中心的数据库按所在分录分组(不含归档库), 未记录分录的归入 defaultEntry
     */
    public static Map<String, List<DataBase>> getDataBaseList(DataCenter dataCenter, String defaultEntry) {
        // LinkedHashMap keeps the groups in the order their first database appears.
        Map<String, List<DataBase>> dataBaseList = new LinkedHashMap<>();
        for (DataBase db : dataCenter.getDataBaseList()) {
            // Archive databases are left out of every group.
            if (db.isArchiveDb()) {
                continue;
            }
            // Example: rows with currentEntry entryentitya, null and entryentitya, and
            // defaultEntry X, give {entryentitya: [1st, 3rd], X: [2nd]}.
            String entry = Objects.isNull(db.getCurrentEntry()) ? defaultEntry : db.getCurrentEntry();
            dataBaseList.computeIfAbsent(entry, k -> new ArrayList<>()).add(db);
        }
        return dataBaseList;
    }

    /**
     * 元数据库A/B的默认配置: 分库标识 sys.meta, 负载因子100, B 为蓝绿库
     */
    public static DataBase getMetaDataBase(String suffix) {
        DataBase meta = new DataBase();
        meta.setDbName("元数据库");
        // The meta split id is always added; the key record's id goes into the split list only
        // when that record exists.
        meta.getIds().add(META_DB_ID);
        DynamicObject dbKey = QueryServiceHelper.queryOne("mc_dbkey_entity", "id",
                new QFilter[]{new QFilter("number", "=", META_DB_ID)});
        if (Objects.nonNull(dbKey)) {
            meta.getSplitList().add(dbKey.getLong("id"));
        }
        meta.setLoadfactor("100");
        // Only the lower-case suffix b marks the blue-green database; the entry name is built from
        // the suffix, so a gives entryentitya, the list checked for side A.
        meta.setBlueGreen("b".equals(suffix));
        meta.setCurrentEntry("entryentity" + suffix);
        return meta;
    }

    /**
     * Fetches one environment row by id with only the named fields; callers treat a null row as
     * not configured.
     */
    private static DynamicObject queryEnv(long clusterId, String fields) {
        return QueryServiceHelper.queryOne(ENV_ENTITY, fields, new QFilter[]{new QFilter("id", "=", clusterId)});
    }
}
