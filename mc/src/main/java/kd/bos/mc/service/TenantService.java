/*
 * Answers tenant questions from the tenant entity, where billno holds the tenant number and
 * cluster holds the owning cluster's key. Each method issues one query: light lookups go through
 * QueryServiceHelper, while loadTenantConf and getTenantByTenantID load full business objects, the
 * first with the parameter entry rows used to publish tenant settings. Missing records come back
 * as 0, null or an empty list rather than as errors.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Tenant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租户(mc_tenants)查询服务
 */
public class TenantService {

    private static final String ENTITY = "mc_tenants";

    /**
     * 按租户编码取主键, 不存在时为0
     */
    public static long getTenantIdByNumber(String tenantNumber) {
        DynamicObject tenant = QueryServiceHelper.queryOne(ENTITY, "id",
                new QFilter[]{new QFilter("billno", "=", tenantNumber)});
        return Objects.isNull(tenant) ? 0L : tenant.getLong("id");
    }

    /**
     * 租户所属集群主键, 租户或集群不存在时为null
     */
    public static Long getClusterId(long tenantId) {
        DynamicObject tenant = QueryServiceHelper.queryOne(ENTITY, "cluster",
                new QFilter[]{new QFilter("id", "=", tenantId)});
        // A stored cluster of 0 is treated the same as a missing tenant, so callers see null in
        // both cases.
        if (Objects.isNull(tenant) || tenant.getLong("cluster") == 0L) {
            return null;
        }
        return tenant.getLong("cluster");
    }

    /**
     * 租户编码及个性化参数(entryentity1: key, value)
     */
    public static DynamicObject[] loadTenantConf(Set<Long> tenantIds) {
        return BusinessDataServiceHelper.load(ENTITY, "billno,entryentity1.key,entryentity1.value",
                new QFilter[]{new QFilter("id", "in", tenantIds)});
    }

    /**
     * 租户编码, 租户不存在时为null
     */
    public static String getTenantNumByTenantId(Long tenantId) {
        DynamicObject tenant = QueryServiceHelper.queryOne(ENTITY, "billno",
                new QFilter[]{new QFilter("id", "=", tenantId)});
        return Objects.isNull(tenant) ? null : tenant.getString("billno");
    }

    /**
     * 集群下的租户主键
     */
    public static List<Long> getTenantIDByClusterID(Long envId) {
        List<Long> ids = new ArrayList<>();
        // Collects the tenants whose cluster equals envId; when there are none the result is an
        // empty list, not null.
        for (DynamicObject tenant : QueryServiceHelper.query(ENTITY, "id",
                new QFilter[]{new QFilter("cluster", "=", envId)})) {
            ids.add(tenant.getLong("id"));
        }
        return ids;
    }

    /**
     * 租户, 不存在时为null
     */
    public static Tenant getTenantByTenantID(Long tenantId) {
        if (Objects.isNull(tenantId)) {
            return null;
        }
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle(ENTITY,
                "billno,cluster,signature,licensesource,joinimprovement", new QFilter[]{new QFilter("id", "=", tenantId)});
        // Only the listed fields are loaded, so the Tenant wrapper sees just billno, cluster,
        // signature, licensesource and joinimprovement.
        return Objects.isNull(tenant) ? null : new Tenant(tenant);
    }

    /**
     * 其他租户已使用该编码
     */
    public static boolean isExistNumber(String number, Long tenantId) {
        QFilter filter = new QFilter("billno", "=", number);
        // With a null tenantId no record is excluded, so any tenant already holding the number
        // counts. With an id, that tenant's own row is ignored, which lets an edited tenant keep
        // its number.
        if (Objects.nonNull(tenantId)) {
            filter = filter.and(new QFilter("id", "!=", tenantId));
        }
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{filter});
    }

    /**
     * 租户所属集群主键, 不存在时为0
     */
    public static long getEnvironmentIdByTenantId(long tenantId) {
        Long clusterId = getClusterId(tenantId);
        // Turns the null from getClusterId back into 0, so a missing tenant and an unassigned
        // cluster both give 0.
        return Objects.isNull(clusterId) ? 0L : clusterId;
    }
}
