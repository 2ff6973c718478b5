/*
 * Checks that the ZooKeeper, Redis and MQ components configured for one environment can be
 * reached, taking connection settings from EnvironmentConfigHelper. Each check is an independent
 * void call.
 */
package kd.bos.mc.utils;

import kd.bos.mc.utils.mq.MQUtils;
import kd.bos.mc.utils.redis.RedisClient;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

/**
 * @descript: 控制中心组件:zk,mq,redis的辅助方法
 */
public class ComponentStatusHelper {

    private long envId;

    private EnvironmentConfigHelper configHelper;

    public ComponentStatusHelper(long envId) {
        this.envId = envId;
        this.configHelper = new EnvironmentConfigHelper(envId);
    }

    /**
     * 检查zk状态
     */
    public void checkZookeeperStatus() {
        // The sender is created and discarded at once; the check rests entirely on what its
        // constructor does with envId.
        new DefaultZookeeperSender(envId);
    }

    /**
     * 检查redis状态
     */
    public void checkRedisStatus() {
        String connection = configHelper.getRedisSessionConnection();
        // try-with-resources closes the client after the test, even if the test throws.
        try (RedisClient client = new RedisClient(connection)) {
            client.testConnect();
        }
    }

    /**
     * 检查mq状态
     */
    public void checkMQStatus(){
        MQUtils.testConnect(configHelper.getMQConnection());
    }
}
