/*
 * Publishes the second newest fully upgraded version identifier under preMainAppGroup.
 */
package kd.bos.mc.upgrade.gray;

import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

/**
 * 发布上一主版本标识
 */
public class PreMainAppGroupProcessor {

    public static final String KEY = "preMainAppGroup";

    private final DefaultZookeeperSender sender;

    public PreMainAppGroupProcessor(DefaultZookeeperSender sender) {
        this.sender = sender;
    }

    public void deployPreMainAppGroup() {
        // Index 1 is the second allappgray record, so the value stays empty until two versions
        // have fully upgraded.
        GrayVersionService.deploy(sender, KEY, GrayVersionService.getMainAppGroup(sender.getEnvId(), 1));
    }
}
