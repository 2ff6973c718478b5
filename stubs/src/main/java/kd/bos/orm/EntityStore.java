// Stand-in for the host platform's data store: one in-memory table per entity name, holding copies of saved
// DynamicObjects. Saving assigns an id where it is 0; loading hands out copies with references refreshed.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.FormMeta;
import kd.bos.orm.query.QFilter;

public class EntityStore {

    // ids are 64-bit, as the platform gives them (past the int range)
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);
    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(obj.getLong("id"), copy(obj));
        return obj;
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject obj = refresh(copy(stored));
            if (QFilter.testAll(filters, obj)) {
                result.add(obj);
            }
        }
        return result;
    }

    /** The stored object an id refers to (a copy), or an object holding only the id when none is stored. */
    public static synchronized DynamicObject loadRef(String entity, Object id) {
        long pk = Long.parseLong(id.toString().trim());
        DynamicObject stored = table(entity).get(pk);
        if (stored != null) {
            return copy(stored);
        }
        DynamicObject ref = new DynamicObject(FormMeta.entityType(entity));
        ref.set("id", pk);
        return ref;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> gone = load(entity, filters);
        gone.forEach(obj -> table(entity).remove(obj.getLong("id")));
        return gone.size();
    }

    /** A copy of the whole store, for a transaction that may roll back. */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** Empties the store. */
    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getDataEntityType().getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                    if (row.getValues().containsKey("id") && row.getLong("id") == 0L) {
                        row.set("id", newId());
                    }
                }
            }
        }
    }

    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.getValues().forEach((k, v) -> copy.getValues().put(k, copyValue(v, copy)));
        return copy;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            rows.forEach(row -> c.add(copy(row)));
            return c;
        }
        return v;
    }

    private static DynamicObject refresh(DynamicObject obj) {
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.getValues().get(p.getName());
            if ("basedata".equals(p.getKind()) && v instanceof DynamicObject) {
                Map<Long, DynamicObject> refTable = tables.get(p.getRefEntity());
                DynamicObject stored = refTable == null ? null : refTable.get(((DynamicObject) v).getLong("id"));
                if (stored != null) {
                    obj.getValues().put(p.getName(), copy(stored));
                } else if (refTable != null) {
                    // like the platform, a reference to a deleted record loads as empty
                    obj.getValues().put(p.getName(), null);
                }
            } else if ("entry".equals(p.getKind()) && v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(EntityStore::refresh);
            }
        }
        return obj;
    }
}
