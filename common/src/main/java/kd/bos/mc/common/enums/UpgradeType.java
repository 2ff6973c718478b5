/*
 * Kinds of upgrade, each with a code and a Chinese display name; the codes are the strings "1" to
 * "4", not ints as in ServerType.
 */
package kd.bos.mc.common.enums;

/**
 * 升级类型
 */
public enum UpgradeType {
    GRAY("1", "灰度升级"),
    BLUE_GREEN("2", "蓝绿升级"),
    GENERAL("3", "常规升级"),
    BUSINESS_DATA("4", "业务数据升级");

    private String code;

    private String name;

    UpgradeType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
