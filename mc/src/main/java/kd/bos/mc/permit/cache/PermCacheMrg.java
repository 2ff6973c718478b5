/*
 * Evicts one entity's permission-filtered data from a shared distributed cache region keyed by
 * entity name, so later reads reload it.
 */
package kd.bos.mc.permit.cache;

import kd.bos.cache.CacheFactory;

/**
 * 权限过滤后的实体数据缓存, 按实体名分区
 */
public class PermCacheMrg {

    private static final String REGION = "mc_perm_data";

    /**
     * 清除实体的缓存数据, 之后的读取重新从数据库加载
     */
    public static void clearDataEntityCache(String entityName) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).remove(entityName);
    }
}
