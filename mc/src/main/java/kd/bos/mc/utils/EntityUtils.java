/*
 * Builds a comma-separated field list by reading, through reflection, every static String constant
 * of the given class except ENTITY_NAME.
 */
package kd.bos.mc.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 实体字段常量类工具
 */
public class EntityUtils {

    private static final String ENTITY_NAME = "ENTITY_NAME";

    /**
     * 以逗号拼接常量类中全部字段标识（实体名除外）
     *
     * @param entityClass 字段常量类, 如 CommonConfEntity
     * @return "id,number,name,..."
     */
    public static String getAllFieldStr(Class<?> entityClass) {
        List<String> fields = new ArrayList<>();
        for (Field field : entityClass.getDeclaredFields()) {
            int mod = field.getModifiers();
            // Instance fields and non-String constants are skipped. The order follows
            // getDeclaredFields, and the JVM does not guarantee that this matches declaration
            // order.
            if (!Modifier.isStatic(mod) || field.getType() != String.class
                    || ENTITY_NAME.equals(field.getName())) {
                continue;
            }
            try {
                // A null target works because the field is static. A constant that cannot be
                // accessed here, such as a private one, turns into an IllegalStateException.
                fields.add((String) field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return String.join(",", fields);
    }
}
