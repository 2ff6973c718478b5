/*
 * Function that reads the starry display name from a value of type T.
 */
package kd.bos.mc.version;

/**
 * 取官网显示名称
 */
@FunctionalInterface
public interface StarryDisplayNameWrapper<T> {

    String getStarryDisplayName(T t);
}
