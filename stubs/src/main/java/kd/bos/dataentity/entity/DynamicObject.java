// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: a map-backed entity object.
// Values are held by property key, entries as DynamicObjectCollection, references as DynamicObject; key "id" is
// the primary key. A dotted key ("cluster.name") follows references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.EntityStore;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            values.put(p.getName(), p.getDefaultValue(this));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || type.getProperty(key) != null;
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (key.endsWith("_id") && values.get(key.substring(0, key.length() - 3)) instanceof DynamicObject) {
            // "<reference>_id": the primary key of the referenced object
            return ((DynamicObject) values.get(key.substring(0, key.length() - 3))).getPkValue();
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(key.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection) {
                List<Object> all = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) head) {
                    all.add(row.get(key.substring(dot + 1)));
                }
                return all;
            }
        }
        return null;
    }

    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public void set(String key, Object value) {
        DynamicProperty p = type.getProperty(key);
        if (p == null) {
            values.put(key, value);
            return;
        }
        if ("mulbasedata".equals(p.getKind()) && (value instanceof Object[]
                || value instanceof java.util.Collection && !(value instanceof DynamicObjectCollection))) {
            // primary keys (or objects) of the selected base data: one row each
            DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), this);
            for (Object pk : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.Collection<?>) value) {
                rows.addNew().set("fbasedataid", pk);
            }
            values.put(key, rows);
            return;
        }
        Object v = p.convert(value);
        if (v != null && !(v instanceof DynamicObject) && "basedata".equals(p.getKind())) {
            // a primary key of 0 (or empty) selects nothing
            v = v.toString().trim().isEmpty() || toLong(v) == 0L ? null : EntityStore.loadRef(p.getRefEntity(), v);
        }
        if (v == null && ("entry".equals(p.getKind()) || "mulbasedata".equals(p.getKind()))) {
            v = p.getDefaultValue(this);
        }
        values.put(key, v);
    }

    public void set(int index, Object value) {
        set(new ArrayList<>(values.keySet()).get(index), value);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public int getInt(String key) {
        return (int) toLong(get(key));
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v == null) {
            DynamicProperty p = type.getProperty(key);
            v = new DynamicObjectCollection(p == null ? null : p.getItemType(), this);
            values.put(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public Object getPkValue() {
        // The primary key is always read from the "id" value here, whereas the platform reads the
        // property the type declares as its primary key.
        return values.get("id");
    }

    /** The values held, by key (used by the in-memory store and the form host). */
    public Map<String, Object> getValues() {
        return values;
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
