package com.kd.tenant.license;

/**
 * 许可类型
 */
public enum LicenseType {
    /**
     * 内存缓存
     */
    CACHE,

    /**
     * 注册式许可
     */
    REG,

    /**
     * ICRM
     */
    ICRM,

    /**
     * KBC
     */
    KBC;
}
