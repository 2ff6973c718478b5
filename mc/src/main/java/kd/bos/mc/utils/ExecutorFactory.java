/*
 * Builds named thread pools from ThreadPools for gray release, gray stop and rebuild work, and
 * runs one-off gray operations with the caller's request context. Pool names combine the
 * environment or update id with the app group. The two invoke pools also append the current
 * millisecond, so repeated calls get distinct names, while the release executor reuses one name
 * per environment and group.
 */
package kd.bos.mc.utils;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPools;

public class ExecutorFactory {

    public static ExecutorService getReleaseGrayExecutor(long envId, String appGroup) {
        return ThreadPools.newExecutorService("releaseGrayExecutor-" + envId + "-" + appGroup, 1);
    }

    public static ExecutorService getReleaseGrayInvokeExecutor(long envId, String appGroup) {
        String poolName = "releaseGrayInvokerExecutor-" + envId + "-" + appGroup + "-" + System.currentTimeMillis();
        return ThreadPools.newCachedExecutorService(poolName, 1, 5);
    }

    public static ExecutorService getStopGrayInvokeExecutor(long envId, String appGroup) {
        String poolName = "stopGrayInvokerExecutor-" + envId + "-" + appGroup + "-" + System.currentTimeMillis();
        return ThreadPools.newCachedExecutorService(poolName, 1, 5);
    }

    public static ExecutorService getRebuildExecutor(long updateId, int parallelSize) {
        return ThreadPools.newCachedExecutorService("afterDCParallelPool-" + updateId, 1, parallelSize);
    }

    @Deprecated
    public static ExecutorService rebuildExecutor(long updateId, int queueSize) {
        return ThreadPools.newCachedExecutorService("rebuildPools-" + updateId, 1, queueSize);
    }

    public static void executeGrayOperation(String name, Runnable worker) {
        ThreadPools.executeOnceIncludeRequestContext(name, worker);
    }
}
