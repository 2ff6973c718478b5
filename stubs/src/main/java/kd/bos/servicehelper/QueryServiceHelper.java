// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: flat queries over the in-memory store.
// Each result row holds the selected fields by name; a reference gives its id, a dotted field follows it; fields of
// an entry ("entryentity.value") give one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> objs = EntityStore.load(entity, filters);
        sort(objs, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> values : flatten(objs, fields)) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            row.getValues().clear();
            row.getValues().putAll(values);
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /**
     * This stub ignores algoKey, which the platform uses to name the DataSet it returns.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSetPage(entity, fields, filters, orderBy, 0, -1);
    }

    public static DataSet queryDataSetPage(String entity, String fields, QFilter[] filters, String orderBy, int start, int limit) {
        List<DynamicObject> objs = EntityStore.load(entity, filters);
        sort(objs, orderBy);
        QFilter join = null;
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            join = f != null && f.getJoin() != null ? f : join;
        }
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : join == null ? flatten(objs, fields) : joined(objs, fields, join)) {
            rows.add(new Row(values));
        }
        int from = Math.min(start, rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new DataSet(rows.subList(from, to));
    }

    /** With a join filter (QFilter.join): one row per object and joined object; "entity.field" reads the joined one. */
    private static List<Map<String, Object>> joined(List<DynamicObject> objs, String fields, QFilter join) {
        String[] j = join.getJoin();
        List<String> own = new ArrayList<>();
        List<String> other = new ArrayList<>();
        for (String f : fields.split(",")) {
            if (f.trim().startsWith(j[0] + ".")) {
                other.add(f.trim().substring(j[0].length() + 1));
            } else if (!f.trim().isEmpty()) {
                own.add(f.trim());
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject obj : objs) {
            for (DynamicObject ref : EntityStore.load(j[0], new QFilter[] {new QFilter(j[1], "=", obj.get(join.getProperty()))})) {
                Map<String, Object> values = values(obj, null, null, own);
                values.putAll(values(ref, null, null, other));
                result.add(values);
            }
        }
        return result;
    }

    private static List<Map<String, Object>> flatten(List<DynamicObject> objs, String fields) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject obj : objs) {
            List<String> names = new ArrayList<>();
            for (String f : fields == null || fields.trim().equals("*") ? String.join(",", obj.getValues().keySet()).split(",") : fields.split(",")) {
                if (!f.trim().isEmpty()) {
                    names.add(f.trim());
                }
            }
            String entry = null;
            for (String name : names) {
                int dot = name.indexOf('.');
                if (dot > 0 && obj.get(name.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = name.substring(0, dot);
                }
            }
            if (entry == null) {
                result.add(values(obj, null, null, names));
            } else {
                for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                    result.add(values(obj, entry, row, names));
                }
            }
        }
        return result;
    }

    private static Map<String, Object> values(DynamicObject obj, String entry, DynamicObject row, List<String> names) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String name : names) {
            String[] alias = name.split("\\s+(?i:as)\\s+|\\s+");
            String path = alias[0];
            Object v = entry != null && path.startsWith(entry + ".") ? row.get(path.substring(entry.length() + 1)) : obj.get(path);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).getLocaleValue();
            }
            values.put(alias[alias.length - 1], v);
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void sort(List<DynamicObject> objs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = Comparator.comparing(o -> {
                Object v = o.get(p[0]);
                return v instanceof Comparable ? (Comparable) v : v == null ? null : (Comparable) v.toString();
            }, Comparator.nullsFirst(Comparator.naturalOrder()));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        objs.sort(cmp);
    }
}
