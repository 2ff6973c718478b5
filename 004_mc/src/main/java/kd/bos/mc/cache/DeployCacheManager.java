package kd.bos.mc.cache;

import kd.bos.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * 配置发布缓存管理
 */
public class DeployCacheManager {

    private static final Logger logger = LoggerBuilder.gotLogger(DeployCacheManager.class);

    private DeployCacheManager() {
    }

    /**
     * 发布前清除缓存
     */
    public static void clearCache() {
        logger.info("clear deploy cache");
    }
}
