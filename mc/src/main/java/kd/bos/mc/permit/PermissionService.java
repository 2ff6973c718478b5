/*
 * Holds the names used for user data permissions and removes the cluster-type permission rows that
 * point at deleted clusters.
 */
package kd.bos.mc.permit;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 用户数据权限的维护
 */
public class PermissionService {

    /**
     * 权限分配实体: userid 用户, permtype 数据类型(cluster/tenant), dataid 数据主键, permcode 权限点
     */
    public static final String ENTITY_PERM = "mc_user_perm";
    public static final String TYPE_CLUSTER = "cluster";
    public static final String TYPE_TENANT = "tenant";

    /**
     * 删除集群后清理全部用户在这些集群上的权限
     */
    public static void cleanClusterPerm(List<Long> clusterIds) {
        // Null or empty input returns before any delete is issued.
        if (clusterIds == null || clusterIds.isEmpty()) {
            return;
        }
        // Only rows of type cluster are removed: for ids 100 and 200, tenant rows whose dataid is
        // also 100 stay.
        DeleteServiceHelper.delete(ENTITY_PERM, new QFilter[]{
                new QFilter("permtype", "=", TYPE_CLUSTER).and(new QFilter("dataid", "in", clusterIds))});
    }
}
