package kd.bos.mc.upgrade;

/**
 * 版本比较器
 *
 * @param <T> 比较对象
 * @param <R> 比较结果
 */
public interface VersionComparator<T, R> {

    R doCompare(T t);
}
