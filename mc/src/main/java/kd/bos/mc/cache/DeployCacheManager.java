/*
 * Clears cached entity data for publishing by removing one key per entity from a shared
 * distributed cache region.
 */
package kd.bos.mc.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 配置发布读取的实体数据缓存, 按实体名分区
 */
public class DeployCacheManager {

    private static final String REGION = "mc_deploy_data";

    /**
     * 发布读取的实体: 公共配置、集群、租户
     */
    private static final String[] ENTITIES = {"common_conf_entity", "mc_environment_entity", "mc_tenants"};

    private DeployCacheManager() {
    }

    /**
     * 发布前清除缓存, 之后的读取重新从数据库加载
     */
    public static void clearCache() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        for (String entity : ENTITIES) {
            // Only these three keys are dropped; other keys in the region stay.
            cache.remove(entity);
        }
    }
}
