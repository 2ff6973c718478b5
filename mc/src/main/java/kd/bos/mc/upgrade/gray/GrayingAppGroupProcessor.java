/*
 * Publishes the identifier of the currently graying version under grayingAppGroup, using
 * GrayVersionService's rule for what counts as graying.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

/**
 * 发布正在灰度的版本标识，灰度结束后置空
 */
public class GrayingAppGroupProcessor {

    public static final String KEY = "grayingAppGroup";

    private final DefaultZookeeperSender sender;

    public GrayingAppGroupProcessor(DefaultZookeeperSender sender) {
        this.sender = sender;
    }

    public void deployGrayingAppGroup() {
        DynamicObject graying = GrayVersionService.getGrayingVersion(sender.getEnvId());
        // An empty string is written when nothing is graying, which clears the key instead of
        // leaving the old value, as long as the cluster has gray records.
        GrayVersionService.deploy(sender, KEY, Objects.isNull(graying) ? "" : graying.getString("appgroup"));
    }
}
