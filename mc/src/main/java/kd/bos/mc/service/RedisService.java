/*
 * Reads records of the Redis entity: one record by primary key, the saved password alone, and a
 * name-uniqueness check. Each method runs its own single query by id or name, and the methods
 * share nothing but the entity name.
 */
package kd.bos.mc.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Redis(mc_redis_entity)服务
 */
public class RedisService {

    private static final String ENTITY = "mc_redis_entity";

    public static DynamicObject queryOne(long id) {
        // loadSingle returns the record with only the listed fields filled, so a caller that needs
        // another field must add it to this list.
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,name,mode,ip,port,urls,master,sentinels,password,deployinfo",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * @return 已保存的（加密）密码，无记录时为null
     */
    public static String getPassword(long id) {
        DynamicObject redis = QueryServiceHelper.queryOne(ENTITY, "password", new QFilter[]{new QFilter("id", "=", id)});
        return Objects.isNull(redis) ? null : redis.getString("password");
    }

    /**
     * 名称在其他记录中未被使用
     */
    public static boolean uniqueName(long id, String name) {
        // The id filter leaves out the record itself, so saving a record under its own current
        // name still counts as unique.
        return !QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("name", "=", name), new QFilter("id", "!=", id)});
    }
}
