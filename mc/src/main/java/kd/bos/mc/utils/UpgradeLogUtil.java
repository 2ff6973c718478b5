/*
 * Provides a no-op deployment step for upgrade log storage: deployDm writes one info line and
 * changes nothing.
 */
package kd.bos.mc.utils;

import kd.bos.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * 升级日志
 */
public class UpgradeLogUtil {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeLogUtil.class);

    private UpgradeLogUtil() {
    }

    /**
     * 管理中心自身升级前部署升级日志的存储；升级日志由 kd.bos.log.UpgradeLoggerHelper 按升级id及步骤保存，无需另行部署
     */
    public static void deployDm() {
        LOGGER.info("upgrade logs are kept by UpgradeLoggerHelper, nothing to deploy");
    }
}
