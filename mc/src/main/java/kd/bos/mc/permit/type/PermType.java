/*
 * Lists the management-center permission points, each carrying the code stored in permission rows
 * and matched by PermissionServiceHelper.hasPerm.
 */
package kd.bos.mc.permit.type;

/**
 * 管理中心权限点
 */
public enum PermType {
    CLUSTER_VIEW("cluster_view"),
    CLUSTER_MODIFY("cluster_modify"),
    CLUSTER_DELETE("cluster_delete"),
    CLUSTER_DEPLOY("cluster_deploy"),
    CLUSTER_UPDATE("cluster_update"),
    CLUSTER_BROADCAST("cluster_broadcast"),
    TENANT_MODIFY("tenant_modify");

    private final String code;

    PermType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
