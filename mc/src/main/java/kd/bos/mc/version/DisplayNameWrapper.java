/*
 * Function that reads a display version name from a value of type T.
 */
package kd.bos.mc.version;

/**
 * 取显示版本名称
 */
@FunctionalInterface
public interface DisplayNameWrapper<T> {

    String getDisplayName(T t);
}
