/*
 * Maps data-center records to and from the DataCenter and DataBase model, and answers lookups
 * about them. getDataCenterById flattens the header and the four database entries (main, meta A,
 * meta B, archive) into one DataBase list, recording each row's entry and index. saveDataCenter
 * reverses this: it clears all four entries, rebuilds them from the list through getEntry, and
 * clears the tenant's other default flags before saving. Most other methods are one query, or a
 * chain from data center to its tenant in mc_tenants and from there to the cluster.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.mc.version.VersionRecordService;

/**
 * 数据中心(mc_datacenter_entity)服务, 数据中心通过 tenantid 归属租户, 租户通过 cluster 归属集群
 */
public class DataCenterService {

    private static final String ENTITY = "mc_datacenter_entity";
    /**
     * 主库、元数据库A、元数据库B 分录
     */
    private static final String[] DB_ENTRIES = {"entryentity", "entryentitya", "entryentityb"};
    /**
     * 归档库分录, dbid 为归档路由编码
     */
    private static final String ARCHIVE_ENTRY = "archiveentryentity";
    /**
     * Used by getEntry to send a database without a recorded entry to meta A when its ids contain
     * this value.
     */
    private static final String META_DB_ID = "sys.meta";

    /**
     * 数据中心及其数据库配置, 不存在时为null
     */
    public static DataCenter getDataCenterById(Long dcId) {
        DynamicObject dc = BusinessDataServiceHelper.loadSingle(dcId, ENTITY);
        if (Objects.isNull(dc)) {
            return null;
        }
        DataCenter dataCenter = new DataCenter();
        dataCenter.setCenterId(dc.getLong("id"));
        dataCenter.setTenantId(dc.getLong("tenantid"));
        dataCenter.setCode(dc.getString("number"));
        // The name may be a multilingual OrmLocaleValue, in which case the current locale's text
        // is taken; any other value is converted to a string and null stays null.
        Object name = dc.get("name");
        dataCenter.setDcName(name instanceof OrmLocaleValue ? ((OrmLocaleValue) name).getLocaleValue()
                : Objects.toString(name, null));
        // enable is stored as a string, so only "1" counts as enabled; saveDataCenter writes "0"
        // for a new center.
        dataCenter.setEnable("1".equals(dc.getString("enable")));
        dataCenter.setHasSynchronize(dc.getBoolean("hasynchronized"));
        dataCenter.setAdminPhone(dc.getString("adminphone"));
        dataCenter.setAdminEmail(dc.getString("adminemail"));
        dataCenter.setUserPhone(dc.getString("userphone"));
        dataCenter.setOutSystemFlag(dc.getString("outsystemflag"));
        dataCenter.setVersion(dc.getString("version"));
        dataCenter.setLoginType(dc.getString("logintype"));
        dataCenter.setSsoPlugin(dc.getString("ssoplugin"));
        dataCenter.setDcDomain(dc.getString("datacenterdomain"));
        dataCenter.setUseYzj(dc.getString("useyzj"));
        dataCenter.setDefault(dc.getBoolean("isdefault"));
        dataCenter.setDbReadOnly(dc.getBoolean("dbreadonly"));
        dataCenter.setDtsEnable(dc.getBoolean("isdtsenable"));
        dataCenter.setSynchronize(dc.getBoolean("issynchorized"));
        dataCenter.setEsLogEnable(dc.getBoolean("iseslogenable"));
        dataCenter.setEsLogIds(dc.getString("eslogids"));
        dataCenter.setEsLogArchiveInfo(dc.getString("eslogarchiveinfo"));
        dataCenter.setEsCluster(dc.getLong("escluster"));
        dataCenter.setOlapIds(dc.getString("olapids"));
        dataCenter.setOlapBudget(dc.getLong("olapbudget"));
        YzjCompany company = new YzjCompany();
        company.setCompanyName(dc.getString("yzjcompanyname"));
        company.setEid(dc.getString("yzjeid"));
        company.setKeyFile(dc.getString("yzjkeyfile"));
        company.setYzjurl(dc.getString("yzjurl"));
        company.setYzjAccount(dc.getString("yzjaccount"));
        dataCenter.setYzjCompany(company);
        // The DataBase list follows this order: main, meta A, meta B, then archive rows last.
        for (String entry : DB_ENTRIES) {
            addDataBases(dataCenter, dc, entry);
        }
        addDataBases(dataCenter, dc, ARCHIVE_ENTRY);
        return dataCenter;
    }

    private static void addDataBases(DataCenter dataCenter, DynamicObject dc, String entry) {
        DynamicObjectCollection rows = dc.getDynamicObjectCollection(entry);
        // An index loop so that rowInEntry records each row's position within its entry.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DataBase db = new DataBase();
            db.setDcId(dataCenter.getCenterId());
            db.setDbId(row.getLong("dbsource"));
            db.setDbName(row.getString("dbname"));
            db.setDbinstance(row.getString("dbinstance"));
            String ids = row.getString("dbid");
            // dbid is a comma-separated id list, e.g. "sys,sys.meta" becomes [sys, sys.meta]; an
            // empty value gives a new empty list, and the parts are not trimmed.
            db.setIds(StringUtils.isEmpty(ids) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split(","))));
            List<Long> splits = new ArrayList<>();
            // db_split is a multi-select field whose rows hold each selected id in fbasedataid.
            for (DynamicObject split : row.getDynamicObjectCollection("db_split")) {
                splits.add(split.getLong("fbasedataid"));
            }
            db.setSplitList(splits);
            db.setLoadfactor(row.getString("loadfactor"));
            db.setReadOnly(row.getBoolean("isreadonly"));
            // Status "2" means the database exists and any other value means it does not; the save
            // writes "2" or "1" back.
            db.setExist("2".equals(row.getString("status")));
            // The blue-green flag comes from the entry, so only meta B rows have it set.
            db.setBlueGreen("entryentityb".equals(entry));
            db.setArchiveDb(ARCHIVE_ENTRY.equals(entry));
            db.setCurrentEntry(entry);
            db.setRowInEntry(i);
            dataCenter.getDataBaseList().add(db);
        }
    }

    /**
     * 保存数据中心及其数据库配置, 新数据中心为未启用、未同步; 设为默认时取消租户其他数据中心的默认标记
     */
    public static void saveDataCenter(DataCenter dataCenter, long tenantId) throws Exception {
        Long centerId = dataCenter.getCenterId();
        // A null centerId or a missing record gives a new center that is disabled, not
        // synchronized and stamped with createtime; an existing center keeps those values.
        DynamicObject dc = Objects.isNull(centerId) ? null : BusinessDataServiceHelper.loadSingle(centerId, ENTITY);
        if (Objects.isNull(dc)) {
            dc = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            dc.set("enable", "0");
            dc.set("hasynchronized", false);
            dc.set("createtime", new Date());
        }
        dc.set("tenantid", tenantId);
        dc.set("number", dataCenter.getCode());
        dc.set("name", dataCenter.getDcName());
        dc.set("modifytime", new Date());
        dc.set("adminphone", dataCenter.getAdminPhone());
        dc.set("adminemail", dataCenter.getAdminEmail());
        dc.set("userphone", dataCenter.getUserPhone());
        dc.set("outsystemflag", dataCenter.getOutSystemFlag());
        dc.set("version", dataCenter.getVersion());
        dc.set("logintype", dataCenter.getLoginType());
        dc.set("ssoplugin", dataCenter.getSsoPlugin());
        dc.set("datacenterdomain", dataCenter.getDcDomain());
        dc.set("useyzj", dataCenter.getUseYzj());
        dc.set("isdefault", dataCenter.isDefault());
        dc.set("dbreadonly", dataCenter.isDbReadOnly());
        dc.set("isdtsenable", dataCenter.isDtsEnable());
        dc.set("issynchorized", dataCenter.isSynchronize());
        dc.set("iseslogenable", dataCenter.isEsLogEnable());
        dc.set("eslogids", dataCenter.getEsLogIds());
        dc.set("eslogarchiveinfo", dataCenter.getEsLogArchiveInfo());
        dc.set("escluster", dataCenter.getEsCluster());
        dc.set("olapids", dataCenter.getOlapIds());
        dc.set("olapbudget", dataCenter.getOlapBudget());
        YzjCompany company = dataCenter.getYzjCompany();
        // A null company leaves the stored yzj fields as they were rather than clearing them.
        if (Objects.nonNull(company)) {
            dc.set("yzjcompanyname", company.getCompanyName());
            dc.set("yzjeid", company.getEid());
            dc.set("yzjkeyfile", company.getKeyFile());
            dc.set("yzjurl", company.getYzjurl());
            dc.set("yzjaccount", company.getYzjAccount());
        }
        // Every entry is emptied and rebuilt, so any row missing from getDataBaseList is removed
        // from the record on save.
        for (String entry : DB_ENTRIES) {
            dc.getDynamicObjectCollection(entry).clear();
        }
        dc.getDynamicObjectCollection(ARCHIVE_ENTRY).clear();
        for (DataBase db : dataCenter.getDataBaseList()) {
            DynamicObject row = dc.getDynamicObjectCollection(getEntry(db)).addNew();
            row.set("dbsource", db.getDbId());
            row.set("dbname", db.getDbName());
            row.set("dbinstance", db.getDbinstance());
            // This rejoins with commas, the reverse of the split in addDataBases; getIds and
            // getSplitList must not be null.
            row.set("dbid", String.join(",", db.getIds()));
            DynamicObjectCollection splits = row.getDynamicObjectCollection("db_split");
            for (Long split : db.getSplitList()) {
                splits.addNew().set("fbasedataid", split);
            }
            row.set("loadfactor", db.getLoadfactor());
            // A null readOnly is stored as false.
            row.set("isreadonly", Boolean.TRUE.equals(db.isReadOnly()));
            row.set("status", db.isExist() ? "2" : "1");
        }
        // Other defaults of the same tenant are unset first, so at most one default remains once
        // this center is saved as default.
        if (dataCenter.isDefault()) {
            QFilter others = new QFilter("tenantid", "=", tenantId).and(new QFilter("isdefault", "=", true));
            // A new center still has id 0 and is not in the table yet, so the self-exclusion
            // filter is only needed for an existing one.
            if (Objects.nonNull(dc.getPkValue()) && dc.getLong("id") != 0L) {
                others = others.and(new QFilter("id", "!=", dc.getLong("id")));
            }
            DynamicObject[] defaults = BusinessDataServiceHelper.load(ENTITY, "isdefault", new QFilter[]{others});
            for (DynamicObject other : defaults) {
                other.set("isdefault", false);
            }
            SaveServiceHelper.save(defaults);
        }
        SaveServiceHelper.save(new DynamicObject[]{dc});
        // The generated id is copied back, so a second save of the same model updates the record
        // instead of inserting another.
        dataCenter.setCenterId(dc.getLong("id"));
        dataCenter.setTenantId(tenantId);
    }

    /**
     * 未记录所在分录时: 归档库、元数据库B 各有分录, 含 sys.meta 的为元数据库A, 其余为主库
     */
    private static String getEntry(DataBase db) {
        // A recorded entry wins, so rows read by getDataCenterById go back where they came from;
        // otherwise, for example, ids [sys, sys.meta] go to entryentitya and [sys] goes to
        // entryentity.
        if (StringUtils.isNotEmpty(db.getCurrentEntry())) {
            return db.getCurrentEntry();
        }
        if (db.isArchiveDb()) {
            return ARCHIVE_ENTRY;
        }
        if (db.isBlueGreen()) {
            return "entryentityb";
        }
        return db.getIds().contains(META_DB_ID) ? "entryentitya" : "entryentity";
    }

    /**
     * 数据中心, 不存在时为null
     */
    public static DynamicObject getDataCenter(long dcId) {
        return BusinessDataServiceHelper.loadSingle(dcId, ENTITY);
    }

    /**
     * 租户的全部数据中心
     */
    public static DynamicObject[] getDataCenters4Tenant(long tenantId) {
        return BusinessDataServiceHelper.load(ENTITY, "id,name,number,enable,hasynchronized",
                new QFilter[]{new QFilter("tenantid", "=", tenantId)});
    }

    /**
     * 删除数据中心, 返回空串为成功, 否则为失败原因
     */
    public static String deleteDBDataCenterById(Long dcId) {
        // Only enable is read, because an enabled center is refused; errors come back as message
        // strings rather than exceptions.
        DynamicObject dc = QueryServiceHelper.queryOne(ENTITY, "enable", new QFilter[]{new QFilter("id", "=", dcId)});
        if (Objects.isNull(dc)) {
            return "数据中心不存在";
        }
        if (dc.getBoolean("enable")) {
            return "数据中心已经启用";
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", dcId)});
        return "";
    }

    /**
     * 其他数据中心已使用该编码
     */
    public static boolean isExistNumber(String number, Long dcId) {
        QFilter filter = new QFilter("number", "=", number);
        // A null dcId (a center not yet saved) checks every record; otherwise the center's own
        // record is excluded.
        if (Objects.nonNull(dcId)) {
            filter = filter.and(new QFilter("id", "!=", dcId));
        }
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{filter});
    }

    /**
     * 数据中心已同步(已完成初始化)
     */
    public static boolean hasSynchronized(Long dcId) {
        DynamicObject dc = QueryServiceHelper.queryOne(ENTITY, "hasynchronized", new QFilter[]{new QFilter("id", "=", dcId)});
        return Objects.nonNull(dc) && dc.getBoolean("hasynchronized");
    }

    /**
     * 租户的默认数据中心, 没有时为null
     */
    public static DynamicObject getDefaultDataCenter(String tenantId) {
        // tenantId arrives as text and must be numeric, otherwise parseLong throws
        // NumberFormatException.
        return QueryServiceHelper.queryOne(ENTITY, "id,name,number", new QFilter[]{
                new QFilter("tenantid", "=", Long.parseLong(tenantId)), new QFilter("isdefault", "=", true)});
    }

    /**
     * 数据中心所属租户的编码
     */
    public static String getTenantNumByDCId(Long dcId) {
        DynamicObject tenant = getTenant(dcId, "billno");
        return Objects.isNull(tenant) ? null : tenant.getString("billno");
    }

    /**
     * 数据中心所属租户的集群主键, 不存在时为0
     */
    public static long getCluster(Long dcId) {
        DynamicObject tenant = getTenant(dcId, "cluster");
        // Returns 0 when either the data center or its tenant is missing.
        return Objects.isNull(tenant) ? 0L : tenant.getLong("cluster");
    }

    private static DynamicObject getTenant(Long dcId, String fields) {
        // Two queries: the data center gives its tenantid, then the tenant record is read by that
        // id with the requested fields.
        DynamicObject dc = QueryServiceHelper.queryOne(ENTITY, "tenantid", new QFilter[]{new QFilter("id", "=", dcId)});
        if (Objects.isNull(dc)) {
            return null;
        }
        return QueryServiceHelper.queryOne("mc_tenants", fields,
                new QFilter[]{new QFilter("id", "=", dc.getLong("tenantid"))});
    }

    /**
     * 按名称取数据中心主键，不存在时为0
     */
    public static long getDCId(String dcName) {
        DynamicObject dc = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{new QFilter("name", "=", dcName)});
        // Returns 0 when no data center has this name.
        return Objects.isNull(dc) ? 0L : dc.getLong("id");
    }

    /**
     * 集群下全部数据中心的主键与名称
     */
    public static Map<Long, String> getIdNameMap(Long envId) {
        Map<Long, String> idNameMap = new LinkedHashMap<>();
        List<Long> tenantIds = new ArrayList<>();
        // Two steps: the cluster's tenants, then the data centers of those tenants; no tenants
        // means an early empty result and no empty "in" filter.
        for (DynamicObject t : QueryServiceHelper.query("mc_tenants", "id",
                new QFilter[]{new QFilter("cluster", "=", envId)})) {
            tenantIds.add(t.getLong("id"));
        }
        if (tenantIds.isEmpty()) {
            return idNameMap;
        }
        for (DynamicObject dc : QueryServiceHelper.query(ENTITY, "id,name",
                new QFilter[]{new QFilter("tenantid", "in", tenantIds)})) {
            Object name = dc.get("name");
            idNameMap.put(dc.getLong("id"),
                    name instanceof OrmLocaleValue ? ((OrmLocaleValue) name).getLocaleValue() : String.valueOf(name));
        }
        return idNameMap;
    }

    /**
     * 数据中心是否属于该租户
     */
    public static boolean isExistTenant(long dcId, long tenantId) {
        return QueryServiceHelper.exists(ENTITY,
                new QFilter[]{new QFilter("id", "=", dcId), new QFilter("tenantid", "=", tenantId)});
    }

    /**
     * 集群中的数据中心, dcIds为逗号分隔的主键, 为空时取集群下全部启用的数据中心; loadVersions为true时带上各产品当前版本
     */
    public static List<DataCenter> getDataCenters(long envId, String dcIds, boolean loadVersions) {
        List<Long> ids = new ArrayList<>();
        // With blank input, the id collections from the map values of
        // EnvironmentService.getEnableDC are flattened; otherwise "1, 2,,3" parses to [1, 2, 3]
        // and a non-numeric part throws NumberFormatException.
        if (StringUtils.isBlank(dcIds)) {
            EnvironmentService.getEnableDC(envId).values().forEach(ids::addAll);
        } else {
            for (String id : dcIds.split(",")) {
                if (StringUtils.isNotBlank(id)) {
                    ids.add(Long.parseLong(id.trim()));
                }
            }
        }
        List<DataCenter> dataCenters = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DataCenter dataCenter = getDataCenterById(id);
            // Ids with no data center are skipped, so the result can be shorter than ids.
            if (Objects.isNull(dataCenter)) {
                continue;
            }
            if (loadVersions) {
                // Adds current versions and, keyed by product number, each product's display name.
                dataCenter.setVersions(VersionRecordService.getMapCurrVersions(id));
                for (DynamicObject version : VersionRecordService.getCurrentVersions(id)) {
                    dataCenter.getDisplayName().put(version.getString("productnumber"), version.getString("displayname"));
                }
            }
            dataCenters.add(dataCenter);
        }
        return dataCenters;
    }

    /**
     * 逗号分隔的数据中心主键按所属租户(编码)分组
     */
    public static Map<String, Set<Long>> sortDCIds(String dcIds) {
        Map<String, Set<Long>> res = new LinkedHashMap<>();
        // dcIds must not be null; blank parts are skipped.
        for (String id : dcIds.split(",")) {
            if (StringUtils.isBlank(id)) {
                continue;
            }
            long dcId = Long.parseLong(id.trim());
            // Each id costs two queries, and a data center without a tenant is grouped under a
            // null key; for example "11,12" in tenant T gives {T: [11, 12]}, and a repeated id
            // collapses in the set.
            res.computeIfAbsent(getTenantNumByDCId(dcId), k -> new LinkedHashSet<>()).add(dcId);
        }
        return res;
    }

    /**
     * 数据中心主键与名称
     */
    public static Map<Long, String> getDCNameMap(List<Long> dcIds) {
        Map<Long, String> res = new LinkedHashMap<>();
        // Order follows the query result, not dcIds; ids with no record are absent from the map.
        for (DynamicObject dc : QueryServiceHelper.query(ENTITY, "id,name",
                new QFilter[]{new QFilter("id", "in", dcIds)})) {
            Object name = dc.get("name");
            res.put(dc.getLong("id"),
                    name instanceof OrmLocaleValue ? ((OrmLocaleValue) name).getLocaleValue() : Objects.toString(name, null));
        }
        return res;
    }

    /**
     * 数据中心名称带所属租户名前缀, 如 "租户A-数据中心1,租户B-数据中心2"
     */
    public static String getDataCenterNameWithTenantPrefix(List<String> dcIds) {
        List<String> names = new ArrayList<>(dcIds.size());
        for (String dcId : dcIds) {
            if (StringUtils.isBlank(dcId)) {
                continue;
            }
            DataCenter dc = getDataCenterById(Long.parseLong(dcId.trim()));
            if (Objects.isNull(dc)) {
                continue;
            }
            DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "name",
                    new QFilter[]{new QFilter("id", "=", dc.getTenantId())});
            // Without a tenant only the data-center name is used; for example, tenant "T1" and
            // center "DC1" give "T1-DC1".
            names.add(Objects.isNull(tenant) ? dc.getDcName() : tenant.getString("name") + "-" + dc.getDcName());
        }
        return String.join(",", names);
    }
}
