/*
 * Reads whether a cluster has gray upgrade enabled and writes that flag as a common property in
 * ZooKeeper. The flag goes out either directly through a Curator client, for a cluster identified
 * by number, zk address and root path, or through a DefaultZookeeperSender when a cluster is
 * released. It also checks gray version identifiers against a fixed pattern.
 */
package kd.bos.mc.upgrade.gray;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.zookeeper.BaseZookeeperSender;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.mc.utils.zookeeper.ZooKeeperFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;

/**
 * 灰度升级工具
 */
public class GrayAppUtils {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(GrayAppUtils.class);

    /**
     * 集群公共配置下的灰度升级标记位
     */
    public static final String GRAY_UPGRADE_SIGN = "mc.gray.upgrade";

    /**
     * 由灰度升级维护的zk配置项, 发布集群时不作为脏数据清理
     */
    public static final String[] DEPLOY_KEYS = {GRAY_UPGRADE_SIGN, MainAppGroupUtil.KEY};

    /**
     * 灰度版本标识: g开头加五位数字, 如 g00001
     */
    private static final Pattern APP_GROUP_PATTERN = Pattern.compile("^g\\d{5}$");

    /**
     * 集群是否启用灰度升级
     */
    public static boolean enableGrayUpgrade(long envId) {
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity", "grayupgrade",
                new QFilter[]{new QFilter("id", "=", envId)});
        // A missing environment row yields false instead of failing.
        return Objects.nonNull(env) && env.getBoolean("grayupgrade");
    }

    public static boolean validate(String appGroup) {
        // Null is rejected before matching. The pattern is anchored and case-sensitive, so g00001
        // passes while G00001, g0001 and g000012 fail.
        return appGroup != null && APP_GROUP_PATTERN.matcher(appGroup).matches();
    }

    /**
     * 将集群的灰度升级标记写入zk
     *
     * @param number      集群编码
     * @param zkUrl       zk地址
     * @param zkRootPath  zk根路径
     * @param grayUpgrade 是否启用灰度升级
     */
    public static void deployGrayUpgradeSign(String number, String zkUrl, String zkRootPath,
                                             boolean grayUpgrade) throws Exception {
        // {zkRootPath}/{number}/config/common/prop/mc.gray.upgrade; the cluster need not be saved yet
        String path = zkRootPath + "/" + number + "/" + BaseZookeeperSender.COMMON_PROP + GRAY_UPGRADE_SIGN;
        // The flag is stored as the UTF-8 text true or false, the same text the sender-based
        // overload writes.
        byte[] data = String.valueOf(grayUpgrade).getBytes(StandardCharsets.UTF_8);
        CuratorFramework client = ZooKeeperFactory.getZKClient(zkUrl);
        // The node is created when absent, along with any missing parent containers, and
        // overwritten otherwise, so repeating the call simply rewrites the value.
        if (client.checkExists().forPath(path) == null) {
            client.create().creatingParentContainersIfNeeded().forPath(path, data);
        } else {
            client.setData().forPath(path, data);
        }
        LOGGER.info("集群{}灰度升级标记位: {}", number, grayUpgrade);
    }

    /**
     * 发布集群时按集群当前设置写入灰度升级标记
     */
    public static void deployGrayUpgradeSign(DefaultZookeeperSender sender) {
        // Reads the saved environment setting, unlike the other overload, which takes the flag as
        // a parameter.
        boolean grayUpgrade = enableGrayUpgrade(sender.getEnvId());
        try {
            sender.setCommonPropData(GRAY_UPGRADE_SIGN, String.valueOf(grayUpgrade));
        } catch (Exception e) {
            LOGGER.error("发布灰度升级标记位失败, 集群编码:{}", sender.getEnvNum(), e);
        }
    }
}
