/*
 * Holds a lazily created single instance together with a timestamp string taken once. The nested
 * holder class is initialized on first use, so the 14-digit yyyyMMddHHmmss text stays the same for
 * every later call in the process.
 */
package kd.bas.tenant.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 单例模式
 */
public class TenantSingleton {

    /**
     * 私有构造函数
     */
    private TenantSingleton() {

    }

    /**
     * 生成单例对象
     */
    private static class SingletonInstance {
        private static final TenantSingleton INSTANCE = new TenantSingleton();
        /**
         * Static fields initialize in the order they are written, so currentDate exists before
         * currentTime formats it.
         */
        private static final Date currentDate = new Date();
        private static final String currentTime = new SimpleDateFormat("yyyyMMddHHmmss").format(currentDate);
    }

    /**
     * 获取单例对象实例
     * @return 返回单例对象实例
     */
    public static TenantSingleton getInstance() {
        return SingletonInstance.INSTANCE;
    }

    public String getCurrentTime() {
        return SingletonInstance.currentTime;
    }
}
