/*
 * Lists each single upgrade validation item with a string code, a display name and the
 * ValidateType group it belongs to. Static lookups find an item by its code, by its constant name,
 * or collect all items of one group; ValidateType.getChildTypes calls into the last of these.
 * Every lookup scans values() in declaration order.
 */
package kd.bos.mc.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum ValidateChildType {
    ACCESS_TOKEN("access_token", "获取苍穹服务", ValidateType.ENVIRONMENT),
    UPGRADE_CONFIG("upgrade_config", "集群高级配置", ValidateType.CONFIG),
    UPGRADE_STEP("upgrade_step", "补丁可执行步骤检测", ValidateType.CONFIG),
    APP_STOCK_CONFIG("app_stock_config", "应用仓库配置", ValidateType.CONFIG),
    RS_STOCK_CONFIG("rs_stock_config", "静态资源仓库配置", ValidateType.CONFIG),
    PATCH_CONTENT("patch_content", "补丁内容检测", ValidateType.PATCH),
    PATCH_PROFILE("patch_profile", "补丁概要检测", ValidateType.PATCH),
    VERSION_DEPEND("version_depend", "版本依赖", ValidateType.PATCH),
    MACHINE_PATCH("machine_patch", "补丁仓库机器检测", ValidateType.MACHINE),
    MACHINE_APPSTORE("machine_appstore", "应用仓库机器检测", ValidateType.MACHINE),
    MACHINE_RS("machine_rs", "静态资源机器检测", ValidateType.MACHINE),
    COMPONENT_ZOOKEEPER_CONNECT("component_zk_connect", "zookeeper连接检测", ValidateType.COMPONENT),
    COMPONENT_REDIS_CONNECT("component_redis_connect", "redis连接检测", ValidateType.COMPONENT),
    COMPONENT_MESSAGE_QUEUE_CONNECT("component_mq_connect", "消息队列组件连接检测", ValidateType.COMPONENT),
    DATABASE_PROCEDURE("database_procedure", "存储过程检测", ValidateType.DATABASE),
    DEPENDENCY_THIRD_PARTY_PACKAGE("dependency_third_party_package", "第三方包引用检测", ValidateType.DEPENDENCY);

    /**
     * 编码，值
     */
    private String code;

    /**
     * 名称，描述
     */
    private String name;

    /**
     * The group this item is listed under; each constant sets it, so it is never null.
     */
    private ValidateType parent;

    ValidateChildType(String code, String name, ValidateType parent) {
        this.code = code;
        this.name = name;
        this.parent = parent;
    }

    public String getCode() {
        return code;
    }

    /**
     * Enum constants are shared, so changing the code here alters what get matches for the whole
     * program.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ValidateType getParent() {
        return parent;
    }

    /**
     * Gives the group's code, for example "3" for MACHINE_RS.
     */
    public String getParentId() {
        return getParent().getCode();
    }

    /**
     * Compares each constant's code to the argument and returns the first match, or null when none
     * matches; a null argument also yields null, since equals(null) is false.
     */
    public static ValidateChildType get(String code) {
        for (ValidateChildType value : ValidateChildType.values()) {
            if (value.getCode().equals(code))
                return value;
        }
        return null;
    }

    /**
     * Matches the constant name rather than the code, because toString is not overridden:
     * "MACHINE_RS" finds MACHINE_RS, while "machine_rs" finds nothing and returns null.
     */
    public static ValidateChildType deserialize(String num) {
        for (ValidateChildType value : ValidateChildType.values()) {
            if (value.toString().equals(num)) {
                return value;
            }
        }
        return null;
    }

    /**
     * If the id matches no group, getType returns null and the scan below compares against null;
     * since no constant has a null parent, the result is an empty list.
     */
    public static List<ValidateChildType> getChildTypes(String parentId) {
        ValidateType type = ValidateType.getType(parentId);
        return getChildTypes(type);
    }

    /**
     * Compares by identity and keeps declaration order, so for MACHINE it returns MACHINE_PATCH,
     * MACHINE_APPSTORE, MACHINE_RS; each call builds a new list.
     */
    public static List<ValidateChildType> getChildTypes(ValidateType parent) {
        List<ValidateChildType> childTypes = new ArrayList<>();
        for (ValidateChildType value : ValidateChildType.values()) {
            if (value.parent == parent) {
                childTypes.add(value);
            }
        }
        return childTypes;
    }
}
