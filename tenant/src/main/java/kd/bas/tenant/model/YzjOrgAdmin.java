/*
 * Mutable pair linking a person, by openId, to a department given by its full name rather than an
 * id; it holds nothing else.
 */
package kd.bas.tenant.model;

/**
 * 云之家部门负责人
 */
public class YzjOrgAdmin {

    private String openId;
    // 部门全称
    private String department;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
