// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: stores into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            EntityStore.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        EntityStore.save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
