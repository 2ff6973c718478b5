/*
 * Function that reads a release time string from a value of type T.
 */
package kd.bos.mc.version;

/**
 * 取发布时间
 */
@FunctionalInterface
public interface ReleaseTimeWrapper<T> {

    String getReleaseTime(T t);
}
