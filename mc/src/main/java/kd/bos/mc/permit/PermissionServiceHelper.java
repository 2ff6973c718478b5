/*
 * Answers whether the current user holds a management-center permission point, and which cluster
 * or tenant records they are granted. Each answer comes from a fresh query of the permission
 * entity, filtered by the request's user id and a permission type (cluster or tenant). The boolean
 * checks go through hasPerm: admins always pass, users who are not normal users always fail, and
 * everyone else is matched against their stored codes. The list accessors turn the same query rows
 * into ids or codes with duplicates removed; nothing is cached between calls.
 */
package kd.bos.mc.permit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 当前用户的集群、租户权限。管理员拥有全部权限，访客没有操作权限，普通用户按分配的权限点判断。
 */
public class PermissionServiceHelper {

    public static boolean clusterView() {
        return hasPerm(PermType.CLUSTER_VIEW);
    }

    public static boolean clusterModify() {
        return hasPerm(PermType.CLUSTER_MODIFY);
    }

    public static boolean clusterDelete() {
        return hasPerm(PermType.CLUSTER_DELETE);
    }

    public static boolean clusterDeploy() {
        return hasPerm(PermType.CLUSTER_DEPLOY);
    }

    public static boolean clusterUpdate() {
        return hasPerm(PermType.CLUSTER_UPDATE);
    }

    public static boolean clusterBroadcast() {
        return hasPerm(PermType.CLUSTER_BROADCAST);
    }

    public static boolean tenantModify() {
        return hasPerm(PermType.TENANT_MODIFY);
    }

    /**
     * 当前用户被授权的集群主键
     */
    public static List<Long> getClusterPerm() {
        return getDataIds(PermissionService.TYPE_CLUSTER);
    }

    /**
     * 当前用户被授权的租户主键
     */
    public static List<Long> getTenantPerm() {
        return getDataIds(PermissionService.TYPE_TENANT);
    }

    /**
     * 当前用户拥有的集群权限点编码
     */
    public static List<String> getClusterPermDetail() {
        return getPermCodes(PermissionService.TYPE_CLUSTER);
    }

    /**
     * 当前用户拥有的租户权限点编码
     */
    public static List<String> getTenantPermDetail() {
        return getPermCodes(PermissionService.TYPE_TENANT);
    }

    private static boolean hasPerm(PermType permType) {
        if (UserUtils.isAdmin()) {
            return true;
        }
        if (!UserUtils.isNormalUser()) {
            return false;
        }
        // TENANT_MODIFY is the only point looked up among tenant rows; every other PermType,
        // including any new one, is matched against cluster rows unless it is added here.
        String type = permType == PermType.TENANT_MODIFY
                ? PermissionService.TYPE_TENANT : PermissionService.TYPE_CLUSTER;
        return getPermCodes(type).contains(permType.getCode());
    }

    private static DynamicObjectCollection query(String type) {
        // Goes through String.valueOf so the id parses to a long whatever type getUserId returns;
        // a non-numeric id throws NumberFormatException.
        long userId = Long.parseLong(String.valueOf(RequestContext.get().getUserId()));
        return QueryServiceHelper.query(PermissionService.ENTITY_PERM, "dataid,permcode", new QFilter[]{
                new QFilter("userid", "=", userId), new QFilter("permtype", "=", type)});
    }

    private static List<Long> getDataIds(String type) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : query(type)) {
            long id = row.getLong("dataid");
            // Rows with dataid 0 are skipped and repeated ids are dropped, so the list keeps
            // first-seen order with no duplicates.
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static List<String> getPermCodes(String type) {
        List<String> codes = new ArrayList<>();
        for (DynamicObject row : query(type)) {
            String code = row.getString("permcode");
            // Null codes are skipped and duplicates dropped, so contains() in hasPerm sees each
            // code at most once.
            if (code != null && !codes.contains(code)) {
                codes.add(code);
            }
        }
        return codes;
    }
}
