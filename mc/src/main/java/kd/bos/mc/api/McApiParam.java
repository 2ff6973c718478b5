/*
 * Read by McApiService at runtime; an empty name means the field name, and notNull defaults to
 * required.
 */
package kd.bos.mc.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口参数：由McApiService按名称（默认字段名）从请求参数填入public字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface McApiParam {

    String name() default "";

    boolean notNull() default true;
}
