// Stand-in for the host platform's kd.bos.dlock.DLock: a named lock shared by the whole JVM (not bound to a thread,
// since the code unlocks from the worker it handed the lock to).
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        return HELD.putIfAbsent(key, this) == null || HELD.get(key) == this;
    }

    public boolean tryLock(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public void unlock() {
        HELD.remove(key, this);
    }

    @Override
    public void close() {
        unlock();
    }

    /** Who holds the lock, or null when it is free. */
    public static String getLockInfo(String key) {
        DLock lock = HELD.get(key);
        return lock == null ? null : "locked:" + key;
    }

    public static void forceUnlock(String[] keys) {
        for (String key : keys) {
            HELD.remove(key);
        }
    }
}
