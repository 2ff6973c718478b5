/*
 * Mutable record of one part-time post: the person's openId, a title, and the department given
 * either as an id or as a full name, with no logic between them.
 */
package kd.bas.tenant.model;

/**
 * 云之家人员兼职信息
 */
public class YzjPartJob {

    private String openId;
    // 云之家部门ID
    private String orgId;
    // 部门全称（私有云接口返回）
    private String department;
    private String jobTitle;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }
}
