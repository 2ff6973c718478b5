// Stand-in for the host platform's kd.bos.cache.DistributeSessionlessCache: an in-memory region whose
// entries expire after the seconds given when they were written.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private static class Entry {
        final Object value;
        final long expireAt;

        Entry(Object value, int secs) {
            this.value = value;
            this.expireAt = System.currentTimeMillis() + secs * 1000L;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private Object value(String key) {
        Entry entry = entries.get(key);
        if (entry != null && entry.expireAt <= System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry == null ? null : entry.value;
    }

    public boolean contains(String key) {
        return value(key) != null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getAll(String key) {
        Object value = value(key);
        return value == null ? null : new HashMap<>((Map<String, String>) value);
    }

    public void put(String key, Map<String, String> map, int secs) {
        entries.put(key, new Entry(new HashMap<>(map), secs));
    }

    @SuppressWarnings("unchecked")
    public String[] getList(String key) {
        Object value = value(key);
        return value == null ? null : ((List<String>) value).toArray(new String[0]);
    }

    /**
     * Appends to the list under key and restarts its expiry.
     */
    @SuppressWarnings("unchecked")
    public synchronized void addList(String key, String[] values, int secs) {
        Object old = value(key);
        List<String> list = old == null ? new ArrayList<>() : new ArrayList<>((List<String>) old);
        list.addAll(Arrays.asList(values));
        entries.put(key, new Entry(list, secs));
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
