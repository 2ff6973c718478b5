/*
 * Mutable department record with one getter and setter per field and no logic; lists of these
 * arrive in YzjOrgResult.data.
 */
package kd.bas.tenant.model;

/**
 * 云之家部门
 */
public class YzjOrg {

    /**
     * Id kept as a string; the service test maps each org's full department name to this id.
     */
    private String id;
    private String name;
    private String number;
    private String parentId;
    // 部门全称，各级名称以 \ 分隔
    private String department;
    /**
     * Primitive long, so a record whose sort code is never set reads 0 rather than null.
     */
    private long sortCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public long getSortCode() {
        return sortCode;
    }

    public void setSortCode(long sortCode) {
        this.sortCode = sortCode;
    }
}
