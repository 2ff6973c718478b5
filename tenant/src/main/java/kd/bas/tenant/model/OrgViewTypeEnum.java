/*
 * Lists organization view types, each with a numeric id, a display name and two column-name
 * strings that match in every constant. ORGUNIT and MAINDATACONTROL leave both strings empty.
 */
package kd.bas.tenant.model;

/**
 * 组织视图
 */
public enum OrgViewTypeEnum {

    /**
     * Ids don't follow declaration order: ORGUNIT and MAINDATACONTROL take 15 and 16 while
     * PURCHASE takes 2, so ordinal() is not getId() minus one beyond ADMINISTRATIVE.
     */
    ADMINISTRATIVE(1, "行政组织视图", "fisadministrative", "fisadministrative"),
    ORGUNIT(15, "业务单元视图", "", ""),
    MAINDATACONTROL(16, "主数据控制视图", "", ""),
    PURCHASE(2, "采购业务单元视图", "fispurchase", "fispurchase"),
    SALE(3, "销售业务单元视图", "fissale", "fissale"),
    PRODUCE(4, "生产业务单元视图", "fisproduce", "fisproduce"),
    INVENTORY(5, "库存业务单元视图", "fisinventory", "fisinventory"),
    QC(6, "质检业务单元视图", "fisqc", "fisqc"),
    SETTLEMENT(7, "结算业务单元视图", "fissettlement", "fissettlement"),
    BANKROLL(8, "资金业务单元视图", "fisbankroll", "fisbankroll"),
    ASSET(9, "资产业务单元视图", "fisasset", "fisasset"),
    ACCOUNTING(10, "核算主体视图", "fisaccounting", "fisaccounting"),
    HR(11, "HR业务单元视图", "fishr", "fishr"),
    SCC(12, "共享中心视图", "fisscc", "fisscc"),
    BUDGET(13, "预算业务单元视图", "fisbudget", "fisbudget"),
    CONTROLUNIT(14, "控制单元视图", "fiscontrolunit", "fiscontrolunit");

    private long id;
    private String name;
    private String proName;
    private String fieldKey;

    OrgViewTypeEnum(long id, String name, String proName, String fieldKey) {
        this.id = id;
        this.name = name;
        this.proName = proName;
        this.fieldKey = fieldKey;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Gives an empty string, not null, for ORGUNIT and MAINDATACONTROL.
     */
    public String getProName() {
        return proName;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
