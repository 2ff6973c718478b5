package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据中心(mc_datacenter_entity)服务, 数据中心通过 tenantid 归属租户, 租户通过 cluster 归属集群
 */
public class DataCenterService {

    private static final String ENTITY = "mc_datacenter_entity";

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
