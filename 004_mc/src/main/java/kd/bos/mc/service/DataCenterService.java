package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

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
        Object name = dc.get("name");
        dataCenter.setDcName(name instanceof OrmLocaleValue ? ((OrmLocaleValue) name).getLocaleValue()
                : Objects.toString(name, null));
        dataCenter.setEnable("1".equals(dc.getString("enable")));
        dataCenter.setHasSynchronize(dc.getBoolean("hasynchronized"));
        for (String entry : DB_ENTRIES) {
            DynamicObjectCollection rows = dc.getDynamicObjectCollection(entry);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                DataBase db = new DataBase();
                db.setDcId(dataCenter.getCenterId());
                db.setDbId(row.getLong("dbsource"));
                db.setDbName(row.getString("dbname"));
                db.setDbinstance(row.getString("dbinstance"));
                String ids = row.getString("dbid");
                db.setIds(StringUtils.isEmpty(ids) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split(","))));
                List<Long> splits = new ArrayList<>();
                for (DynamicObject split : row.getDynamicObjectCollection("db_split")) {
                    splits.add(split.getLong("fbasedataid"));
                }
                db.setSplitList(splits);
                db.setLoadfactor(row.getString("loadfactor"));
                db.setReadOnly(row.getBoolean("isreadonly"));
                db.setExist("2".equals(row.getString("status")));
                db.setCurrentEntry(entry);
                db.setRowInEntry(i);
                dataCenter.getDataBaseList().add(db);
            }
        }
        return dataCenter;
    }

    /**
     * 集群下全部数据中心的主键与名称
     */
    public static Map<Long, String> getIdNameMap(Long envId) {
        Map<Long, String> idNameMap = new LinkedHashMap<>();
        List<Long> tenantIds = new ArrayList<>();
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
}
