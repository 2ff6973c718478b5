// Stand-in for the host platform's kd.bos.orm.query.QFilter, evaluated in memory against DynamicObjects.
// Dotted properties follow references; "id" keys and references compare as numbers.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.EntityStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** property in (the values of "entity.field" over the whole store of that entity). */
    public static QFilter join(String property, String joinEntityProperty) {
        int dot = joinEntityProperty.indexOf('.');
        return new QFilter(property, "in", new JoinValues(joinEntityProperty.substring(0, dot), joinEntityProperty.substring(dot + 1)));
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** The entity and field of a join filter (QFilter.join), else null. */
    public String[] getJoin() {
        return value instanceof JoinValues ? new String[] {((JoinValues) value).entity, ((JoinValues) value).field} : null;
    }

    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (QFilter f : ands) {
            result = result && f.test(obj);
        }
        for (QFilter f : ors) {
            result = result || f.test(obj);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj) {
        Object v = obj.get(property);
        if (v instanceof Collection) {
            for (Object each : (Collection<?>) v) {
                if (compare(each)) {
                    return true;
                }
            }
            return false;
        }
        return compare(v);
    }

    private boolean compare(Object raw) {
        Object v = plain(raw);
        switch (cp) {
            case "is null": return v == null || "".equals(v);
            case "is not null": return v != null && !"".equals(v);
            case "=": return same(v, value);
            case "!=":
            case "<>": return !same(v, value);
            case "in": return values().stream().anyMatch(x -> same(v, x));
            case "not in": return values().stream().noneMatch(x -> same(v, x));
            case "like": return v != null && like(v.toString(), String.valueOf(value));
            case "not like": return v == null || !like(v.toString(), String.valueOf(value));
            default:
                int c = order(v, value);
                switch (cp) {
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    default: throw new IllegalArgumentException("unsupported compare: " + cp);
                }
        }
    }

    private Collection<?> values() {
        if (value instanceof JoinValues) {
            return ((JoinValues) value).get();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    private static int order(Object a, Object b) {
        BigDecimal x = number(plain(a));
        BigDecimal y = number(plain(b));
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof java.util.Date) {
            return BigDecimal.valueOf(((java.util.Date) v).getTime());
        }
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean like(String s, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return s.matches(regex.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }

    private static final class JoinValues {
        private final String entity;
        private final String field;

        JoinValues(String entity, String field) {
            this.entity = entity;
            this.field = field;
        }

        Collection<?> get() {
            List<Object> all = new ArrayList<>();
            for (DynamicObject obj : EntityStore.load(entity, null)) {
                all.add(plain(obj.get(field)));
            }
            return all;
        }
    }
}
