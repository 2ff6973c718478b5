/*
 * Lists the upgrade steps, each with a stored code string, a display description and a progress
 * percentage. Percentages are not unique: the three restart steps share 40, and the
 * pre-installed-data and data-center steps share 80. UpgradeDataCenterThread chooses among the
 * schema, pre-installed-data and data-center steps by upgrade model.
 */
package kd.bos.mc.upgrade;

/**
 * 升级步骤
 */
public enum ProcessCode {
    APPSTORE_UPDATE("appstore_update", "升级应用仓库", 10),
    JAR_HOT_SWAP("jar_hot_swap", "jar包热部署", 20),
    STATIC_RESOURCE("static_resource", "升级静态资源", 30),
    APPS_RESTART("apps_restart", "重启集群应用", 40),
    TIPS_RESTART("tips_restart", "提示重启集群", 40),
    SELF_RESTART("self_restart", "管理中心重启", 40),
    METE_SCHEMA_UPDATE("mete_schema_update", "升级元数据及表结构", 60),
    PRE_INS_DATA_UPDATE("pre_ins_data_update", "升级预置数据", 80),
    DATACNETER_UPDATE("datacenter_update", "升级数据中心", 80),
    AFTER_DC_UPDATE("after_dc_update", "数据中心升级后处理", 90),
    COMMON_CONF_UPDATE("common_conf_update", "更新公共配置", 100);

    private final String processCode;
    private final String description;
    private final int percent;

    ProcessCode(String processCode, String description, int percent) {
        this.processCode = processCode;
        this.description = description;
        this.percent = percent;
    }

    public String getProcessCode() {
        return processCode;
    }

    public String getDescription() {
        return description;
    }

    public int getPercent() {
        return percent;
    }
}
