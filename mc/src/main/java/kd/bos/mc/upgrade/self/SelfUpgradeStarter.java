/*
 * Starts a self-upgrade in the background and returns its id. A new id and a one-count latch are
 * created, and SelfUpgradeServer is submitted to the thread pool with the request context. The
 * caller blocks only until that task has written its initial status log or has failed. The id is
 * returned even when submission or waiting fails.
 */
package kd.bos.mc.upgrade.self;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.log.LoggerBuilder;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;

/**
 * description: 升级启动服务<br>
 */
public class SelfUpgradeStarter {

    private static final Logger logger = LoggerBuilder.gotLogger(SelfUpgradeStarter.class);


    public long run(Map<String, Object> args) {
        long updateId = UpdateIdUtils.genUpdateId();
        CountDownLatch latch = new CountDownLatch(1);
        try {
            // 置于线程池中执行，避免阻塞调用方
            ThreadPools.executeOnceIncludeRequestContext("selfUpgrade-" + updateId, new SelfUpgradeServer(updateId, args, latch));
            // 线程池中任务初始化成功后放行
            latch.await();
        } catch (InterruptedException e) {
            logger.error("thread was interrupted.", e);
        } catch (Exception e) {
            logger.error("execute self upgrade error.", e);
        }
        return updateId;
    }
}
