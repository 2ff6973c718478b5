/*
 * Reads database keys and their routes: a single key by id, a number-to-id map, the routes that
 * point at a set of keys, and a number-uniqueness check.
 */
package kd.bos.mc.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分库标识(mc_dbkey_entity)与路由(routekey_entity)服务
 */
public class DbKeyService {

    private static final String ENTITY = "mc_dbkey_entity";

    public static DynamicObject getById(long id) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name,createtime,modifytime,status,enable",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * 编号到主键，未保存的编号不在结果中
     */
    public static Map<String, Long> getNumberIdMap(List<?> numbers) {
        // If two rows share a number, the row read last wins; numbers with no record are missing
        // from the map, not mapped to 0.
        Map<String, Long> map = new HashMap<>(numbers.size());
        for (DynamicObject key : QueryServiceHelper.query(ENTITY, "id,number", new QFilter[]{new QFilter("number", "in", numbers)})) {
            map.put(key.getString("number"), key.getLong("id"));
        }
        return map;
    }

    public static DynamicObject[] getRouteKeys(Collection<Long> dbKeyIds) {
        // Routes are matched on their dbkey reference, so each key id can bring back several
        // routes.
        return BusinessDataServiceHelper.load("routekey_entity", "id,dbkey,routekey,createtime,modifytime,status,enable",
                new QFilter[]{new QFilter("dbkey", "in", dbKeyIds)});
    }

    /**
     * 编号是否已被其他分库标识使用
     */
    public static boolean isExistNumber(String number, long id) {
        // For a key not yet saved, pass id 0, which excludes no saved record.
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("number", "=", number), new QFilter("id", "!=", id)});
    }
}
