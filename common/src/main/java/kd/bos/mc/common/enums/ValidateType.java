/*
 * Lists the validation groups, each with a string code from "0" to "6" and a display name. getType
 * finds a group by code, and getChildTypes asks ValidateChildType for the items whose parent is
 * this group.
 */
package kd.bos.mc.common.enums;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

public enum ValidateType {
    ENVIRONMENT("0", "环境检测"),
    CONFIG("1", "配置信息检测"),
    PATCH("2", "补丁信息检测"),
    MACHINE("3", "机器信息检测"),
    COMPONENT("4", "组件信息检测"),
    DATABASE("5", "分库信息检测"),
    DEPENDENCY("6", "依赖信息检测");

    /**
     * 编码，值
     */
    private String code;

    /**
     * 名称，描述
     */
    private String name;

    ValidateType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stops at the first constant whose code equals the argument and returns null when none does,
     * for example "9".
     */
    public static ValidateType getType(String code) {
        ValidateType type = null;
        for (ValidateType value : ValidateType.values()) {
            if (StringUtils.equals(value.getCode(), code)) {
                type = value;
                break;
            }
        }
        return type;
    }

    /**
     * Collects in declaration order the items whose parent is this group, in a new list on each
     * call.
     */
    public List<ValidateChildType> getChildTypes() {
        return ValidateChildType.getChildTypes(this);
    }
}
