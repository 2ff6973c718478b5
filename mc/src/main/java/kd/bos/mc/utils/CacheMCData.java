/*
 * Stores string attributes in the distributed cache named mc, keeping one map per type.
 */
package kd.bos.mc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 管理中心共享缓存：按类型存放属性
 */
public class CacheMCData {

    private static final int TIMEOUT_SECONDS = 3600;

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mc");
    }

    public static void setAttribute(String type, String key, String value) {
        Map<String, String> attributes = getCache().getAll(type);
        // A type with no entry yet starts from an empty map.
        attributes = attributes == null ? new HashMap<>() : attributes;
        attributes.put(key, value);
        // Each write puts back the whole map, which resets the one-hour expiry for every key of
        // that type.
        getCache().put(type, attributes, TIMEOUT_SECONDS);
    }
}
