package kd.bos.mc.utils;

import kd.bos.context.RequestContext;

/**
 * 当前登录用户
 */
public class UserUtils {

    private UserUtils() {
    }

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
