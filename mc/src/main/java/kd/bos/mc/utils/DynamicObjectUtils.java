/*
 * Null-tolerant getters over DynamicObject: a null object or a null value yields null instead of
 * an exception.
 */
package kd.bos.mc.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DynamicObject 取值工具, 属性不存在或为空时返回null
 */
public class DynamicObjectUtils {

    public static String getString(DynamicObject obj, String key) {
        if (Objects.isNull(obj)) {
            return null;
        }
        Object value = obj.get(key);
        return Objects.isNull(value) ? null : value.toString();
    }

    public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
        if (Objects.isNull(obj)) {
            return null;
        }
        Object value = obj.get(key);
        // A non-null value of any other type also yields null rather than a ClassCastException.
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }
}
