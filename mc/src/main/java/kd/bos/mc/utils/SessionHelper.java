/*
 * Clears the thread's RequestContext when it belongs to the given user id, so that user is no
 * longer current on this thread; a missing context or another user's context is left unchanged.
 */
package kd.bos.mc.utils;

import java.util.Objects;

import kd.bos.context.RequestContext;

/**
 * 会话：注销用户时结束其当前请求上下文
 */
public class SessionHelper {

    private SessionHelper() {
    }

    public static void logoff(long userId) {
        RequestContext context = RequestContext.get();
        if (Objects.nonNull(context) && context.getCurrUserId() == userId) {
            RequestContext.set(null);
        }
    }
}
