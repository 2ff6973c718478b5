/*
 * Publishes the newest fully upgraded version identifier under mainAppGroup.
 */
package kd.bos.mc.upgrade.gray;

import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

/**
 * 发布主版本标识
 */
public class MainAppGroupUtil {

    public static final String KEY = "mainAppGroup";

    private final DefaultZookeeperSender sender;

    public MainAppGroupUtil(DefaultZookeeperSender sender) {
        this.sender = sender;
    }

    public void deployMainAppGroup() {
        // Index 0 picks the newest allappgray record and gives an empty string when there is none.
        GrayVersionService.deploy(sender, KEY, GrayVersionService.getMainAppGroup(sender.getEnvId(), 0));
    }
}
