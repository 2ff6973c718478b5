// Stand-in for the host platform's DynamicProperty: one field of an entity, with its kind, default and conversion.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    // text, multilang, int, long, decimal, boolean, date, basedata, mulbasedata, entry, any
    private final String kind;
    // basedata: the referenced entity name
    private final String refEntity;
    // entry: the type of its rows
    private final DynamicObjectType itemType;
    // the value a new record starts with, from the form metadata
    private Object defaultValue;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue(DynamicObject owner) {
        if (defaultValue != null) {
            return convert(defaultValue);
        }
        switch (kind) {
            case "text": return "";
            case "multilang": return new OrmLocaleValue();
            case "int": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "entry": return new DynamicObjectCollection(itemType, owner);
            case "mulbasedata": return new DynamicObjectCollection(itemType, owner);
            default: return null;
        }
    }

    /** Converts a value typed into the form or read from text to this field's kind. */
    public Object convert(Object v) {
        if (v == null || v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
            return v;
        }
        String s = v.toString().trim();
        switch (kind) {
            case "text": return v instanceof LocaleString ? s : v.toString();
            case "multilang": return v instanceof OrmLocaleValue ? v : new OrmLocaleValue(v.toString());
            case "int": return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? 0 : Integer.valueOf(s);
            case "long": return v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? 0L : Long.valueOf(s);
            case "decimal": return v instanceof BigDecimal ? v : s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            case "boolean": return v instanceof Boolean ? v : Boolean.valueOf("1".equals(s) || Boolean.parseBoolean(s));
            case "date": return v instanceof Number ? new Date(((Number) v).longValue()) : v;
            default: return v;
        }
    }
}
