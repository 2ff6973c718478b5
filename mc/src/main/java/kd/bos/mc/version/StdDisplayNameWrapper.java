/*
 * Function that reads the standard display name from a value of type T.
 */
package kd.bos.mc.version;

/**
 * 取标准显示名称
 */
@FunctionalInterface
public interface StdDisplayNameWrapper<T> {

    String getStdDisplayName(T t);
}
