/*
 * Reads and writes archive routes. One lookup finds the route that points at a database key, and
 * another finds it by code within a data center. save upserts on the code and data-center pair,
 * sets createtime only on a new record and sets modifytime on every save.
 */
package kd.bos.mc.service;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 归档路由(mc_archivekey_entity): 数据中心内按编码区分, 每条指向一个分库标识(routekey)
 */
public class ArchiveKeyService {

    private static final String ENTITY = "mc_archivekey_entity";

    /**
     * 分库标识的归档路由, 尚无时为一条只含分库标识的新路由, 由用户填写编码、标签和描述
     */
    public static DynamicObject get(DynamicObject dbKey) {
        DynamicObject archiveKey = BusinessDataServiceHelper.loadSingle(ENTITY, "number,name,description,routekey",
                new QFilter[]{new QFilter("routekey", "=", dbKey.getLong("id"))});
        if (Objects.isNull(archiveKey)) {
            archiveKey = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // The new route is not saved here; the caller fills it in and persists it.
            archiveKey.set("routekey", dbKey);
        }
        return archiveKey;
    }

    public static DynamicObject get(String number, long dcId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "number,name,description,routekey,dcid,modifytime",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("dcid", "=", dcId)});
    }

    public static void save(String number, String label, String desc, DynamicObject dbKey, long dcId) {
        // The lookup key is number plus dcId, so the same number in another data center makes a
        // separate record; name, description and routekey are overwritten on each save.
        DynamicObject archiveKey = get(number, dcId);
        if (Objects.isNull(archiveKey)) {
            archiveKey = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            archiveKey.set("number", number);
            archiveKey.set("dcid", dcId);
            archiveKey.set("createtime", new Date());
        }
        archiveKey.set("name", label);
        archiveKey.set("description", desc);
        archiveKey.set("routekey", dbKey);
        archiveKey.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{archiveKey});
    }
}
