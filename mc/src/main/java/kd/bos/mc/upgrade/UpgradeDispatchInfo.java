/*
 * Holds the dispatch state for one data-center upgrade run: which data centers remain, which
 * database server ips each started data center uses, how many upgrades are running on each ip, and
 * whether all have finished. Callers fill map and runningMap through the getters. finish releases
 * a data center's ip slots and recomputes complete. The per-ip limit maxQ is only stored here, not
 * enforced.
 */
package kd.bos.mc.upgrade;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 数据中心升级调度状态：map 为 数据中心id -> (是否已开始 -> 所用数据库服务器ip)，runningMap 为 ip -> 正在升级的数据中心数，
 * 同一ip上同时升级的数据中心数不超过 maxQ；所有数据中心升级结束后 complete 为 true
 */
public class UpgradeDispatchInfo {

    private volatile ConcurrentMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> map = new ConcurrentHashMap<>();
    private volatile ConcurrentMap<String, Integer> runningMap = new ConcurrentHashMap<>();
    private volatile int maxQ;
    private volatile boolean complete;

    /**
     * 每次数据中心升级一个调度状态，同时升级的集群互不影响
     */
    public static UpgradeDispatchInfo getUpgradeDispatchInfo() {
        return new UpgradeDispatchInfo();
    }

    public ConcurrentMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> getMap() {
        return map;
    }

    public void setMap(ConcurrentMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> map) {
        this.map = map;
    }

    public ConcurrentMap<String, Integer> getRunningMap() {
        return runningMap;
    }

    public void setRunningMap(ConcurrentMap<String, Integer> runningMap) {
        this.runningMap = runningMap;
    }

    public int getMaxQ() {
        return maxQ;
    }

    public void setMaxQ(int maxQ) {
        this.maxQ = maxQ;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * 数据中心升级结束：移出调度，释放其占用的数据库服务器并发数
     */
    public synchronized void finish(Long dataCenterId) {
        // Removing the entry first means a second finish for the same id finds nothing, so no
        // counter is decremented twice.
        ConcurrentMap<Boolean, ConcurrentMap<String, Integer>> value = map.remove(dataCenterId);
        ConcurrentMap<String, Integer> running = value == null ? null : value.get(true);
        if (running != null) {
            // Only ips under the true (started) key are released, and each count is floored at 0.
            // An ip at 1 becomes 0 and stays in runningMap, and an ip absent from runningMap is
            // not added.
            running.keySet().forEach(ip -> runningMap.computeIfPresent(ip, (k, v) -> Math.max(0, v - 1)));
        }
        // complete is recomputed from what remains, so it is false again if entries were added
        // after an earlier finish emptied the map.
        complete = map.isEmpty();
    }
}
