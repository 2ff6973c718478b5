/*
 * Publishes a cluster's upgrade state into that cluster's ZooKeeper common configuration under one
 * key. startUpdate writes the "updating" status text and endUpdate writes an empty string, so a
 * blank value marks that no upgrade is running. Every call builds its own sender for the stored
 * envId.
 */
package kd.bos.mc.upgrade;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.slf4j.Logger;

/**
 * 将集群的升级状态发布到集群zk公共配置, 供集群内应用提示用户
 */
public class UpgradeStateSender {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeStateSender.class);

    public static final String KEY_UPGRADE_STATE = "mc.upgrade.state";

    private final long envId;

    public UpgradeStateSender(long envId) {
        this.envId = envId;
    }

    public void startUpdate() {
        send(UpgradeStatus.UPDATING.getStatus());
    }

    public void endUpdate() {
        send("");
    }

    /**
     * 状态统计失败只记录日志, 不影响升级
     */
    private void send(String state) {
        try {
            DefaultZookeeperSender sender = new DefaultZookeeperSender(envId);
            sender.setCommonPropData(KEY_UPGRADE_STATE, state);
            LOGGER.info("集群[{}]升级状态: {}", envId, state);
        } catch (Exception e) {
            LOGGER.error("发布集群[{}]升级状态失败", envId, e);
        }
    }
}
