/*
 * Publishes under grayingGroupWithAccount a JSON object that maps the currently graying version
 * identifier to the list of data center ids it has reached. When nothing is graying, the object is
 * empty.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

/**
 * 发布灰度策略：正在灰度的版本标识对应的数据中心，如{"g00002":["1","2"]}
 */
public class GrayStrategyProcessor {

    public static final String KEY = "grayingGroupWithAccount";

    private final DefaultZookeeperSender sender;

    public GrayStrategyProcessor(DefaultZookeeperSender sender) {
        this.sender = sender;
    }

    public void deployGrayStrategy() {
        DynamicObject graying = GrayVersionService.getGrayingVersion(sender.getEnvId());
        JSONObject strategy = new JSONObject();
        if (Objects.nonNull(graying)) {
            // upgradedc is a comma-separated string, so "1,2" becomes ["1","2"].
            strategy.put(graying.getString("appgroup"), Arrays.asList(graying.getString("upgradedc").split(",")));
        }
        // Nothing is written for a cluster with no gray version records. Otherwise an empty {}
        // clears the strategy once graying ends.
        GrayVersionService.deploy(sender, KEY, strategy.toJSONString());
    }
}
