/*
 * Stores and reads scan results per key in a shared distributed cache region: one map of
 * references and one list of failed entries, each under its own prefixed key. Empty results are
 * never written, so a later lookup for them returns null and the caller scans again.
 */
package kd.bos.check.cache;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

import org.apache.commons.collections.CollectionUtils;

public class DependencyCacheMrg {

    private static final String MC_DEPENDENCY_CHECK = "MC_DEPENDENCY_CHECK";

    /**
     * Passed as the expiry of every entry written here.
     */
    public static final int DEFAULT_EXPIRE_TIME= 60*60;

    private static final DistributeSessionlessCache CACHE=CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MC_DEPENDENCY_CHECK);

    private static final String SCAN_DEPENDENCY = "scan_dependency_";

    private static final String SCAN_FAILED = "scan_failed_";

    public static String getScanDependencyKey(String key){
        return SCAN_DEPENDENCY + key;
    }

    public static String getScanFailedKey(String key) {
        return SCAN_FAILED + key;
    }

    /**
     * 获取扫描缓存结果
     * return null 则走扫描即可
     */
    public static Map<String, String> getScanDependency(String key) {
        // Null means nothing is cached under this key, as opposed to an empty map; parseJar relies
        // on that to decide whether to scan.
        if(CACHE.contains(getScanDependencyKey(key))){
            return CACHE.getAll(getScanDependencyKey(key));
        }
        return null;
    }
    /**
     * 放入扫描缓存结果
     */
    public static void setScanDependency(String key, Map<String, String> dependencys) {
        if(dependencys == null || dependencys.size() == 0) {
            return;
        }
        CACHE.put(getScanDependencyKey(key), dependencys, DEFAULT_EXPIRE_TIME);
    }

    public static List<String> getScanFailed(String key) {
        if(CACHE.contains(getScanFailedKey(key))){
            // Arrays.asList gives a fixed-size list, so adding to or removing from it throws.
            return Arrays.asList(CACHE.getList(getScanFailedKey(key)));
        }
        return null;
    }

    public static void setScanFailed(String key, List<String> failedList) {
        if(CollectionUtils.isEmpty(failedList)) {
            return;
        }
        CACHE.addList(getScanFailedKey(key), failedList.toArray(new String[]{}), DEFAULT_EXPIRE_TIME);
    }
}
