/*
 * Lists, counts and deletes one tenant's rows in mc_temporary_license through the ORM query and
 * delete services, and reports DevOps rights from a system property. get4Display pages in memory:
 * it loads all of the tenant's rows ordered by id, then copies the requested slice into a new
 * collection. getCount4Display gives the total for the same filter.
 */
package kd.bos.mc.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 临时许可(mc_temporary_license: tenantid, softwarename, activedate, expdate)，仅运维(DevOps)人员可见可清除
 */
public class TmpLicenseUtils {

    private static final String ENTITY = "mc_temporary_license";

    /**
     * 运维授权标识(系统属性 dev_ops_key_value，与许可读取的测试密钥授权相同)
     */
    public static boolean hasDevOpsRight() {
        // Any non-empty value grants the right; the value itself is not checked.
        return StringUtils.isNotEmpty(System.getProperty("dev_ops_key_value"));
    }

    public static DynamicObjectCollection get4Display(long tenantId, int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(ENTITY, "id,softwarename,activedate,expdate",
                new QFilter[]{new QFilter("tenantid", "=", tenantId)}, "id");
        DynamicObjectCollection page = new DynamicObjectCollection(new DynamicObjectType(ENTITY), null);
        // Both bounds are clamped to the row count. With 12 rows, start 10 and limit 5 give rows
        // 10 and 11, and start 20 gives an empty page. start must not be negative.
        List<DynamicObject> rows = all.subList(Math.min(start, all.size()), Math.min(all.size(), start + limit));
        page.addAll(rows);
        return page;
    }

    public static int getCount4Display(long tenantId) {
        return QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("tenantid", "=", tenantId)}).size();
    }

    /**
     * 清除租户的临时许可
     */
    public static void delete4Display(long tenantId) {
        // Removes every temporary license of the tenant, not only the rows shown on a page.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("tenantid", "=", tenantId)});
    }
}
