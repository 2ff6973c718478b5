/*
 * Classifies the current request's user by reading usertype from mc_user for the RequestContext
 * user id, and clears the permission data cache on demand. Each isAdmin, isNormalUser or
 * isGuestUser call runs its own query; nothing is cached.
 */
package kd.bos.mc.utils;

import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.permit.PermissionService;
import kd.bos.mc.permit.cache.PermCacheMrg;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 当前用户的类型：管理员、普通用户、访客（mc_user.usertype）。未登记的用户为管理员。
 */
public class UserUtils {

    private static final String ENTITY = "mc_user";
    private static final String ADMIN = "admin";
    private static final String NORMAL = "normal";
    private static final String GUEST = "guest";

    public static long getUserId() {
        // Requires a RequestContext on the current thread.
        return RequestContext.get().getCurrUserId();
    }

    private static String getUserType() {
        DynamicObject user = QueryServiceHelper.queryOne(ENTITY, "usertype", new QFilter[]{new QFilter("userid", "=", getUserId())});
        // A user with no row counts as admin; a row holding any other usertype value matches none
        // of the three checks.
        return Objects.isNull(user) ? ADMIN : user.getString("usertype");
    }

    public static boolean isAdmin() {
        return ADMIN.equals(getUserType());
    }

    public static boolean isNormalUser() {
        return NORMAL.equals(getUserType());
    }

    public static boolean isGuestUser() {
        return GUEST.equals(getUserType());
    }

    /**
     * 权限数据变化后，清除权限过滤的数据缓存
     */
    public static void refreshPermSignal() {
        PermCacheMrg.clearDataEntityCache(PermissionService.ENTITY_PERM);
    }
}
