/*
 * Shared constants for the tenant module. They include the public-cloud domain, which
 * YzjServiceFactory searches for in the configured URL to pick a service, and the public URL built
 * from it. They also include defaults for the login strategy and the super administrator.
 */
package kd.bas.tenant.utils;

/**
 * 常量定义
 */
public interface Consts {

    /**
     * 云之家公有云域名
     */
    String YZJ_PUBLIC_DOMAIN_NAME = "www.yunzhijia.com";

    /**
     * 云之家公有云地址
     */
    String YZJ_PUBLIC_URL = "https://" + YZJ_PUBLIC_DOMAIN_NAME;

    String DEFAULT_SPDA = "438e8a847c883d7e5ed0c713e7538147cc8f9e62893a7fbbadfe3c9dc23c5c5d07ecdb0ac317fbec";

    String DEFAULT_SPDZ = "0373a58a098c501be67ca956f695542726bbd4fbb9421cf05789a40f52a166c3689fd18030da3017";

    /**
     * 默认综合登录策略 Id
     */
    String DEFAULT_STRATEGY = "338333884850648064";

    /**
     * 超级管理员数据
     */
    String SUPER_ADMIN_NAME = "administrator";

    String SUPER_ADMIN_ICON = "/icons/pc/other/superAdministrators_38_38.png";
}
