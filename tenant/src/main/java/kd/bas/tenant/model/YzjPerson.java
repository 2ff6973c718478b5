/*
 * Mutable person record with a getter and setter per field and no checks, so values are stored
 * exactly as given, null strings included.
 */
package kd.bas.tenant.model;

/**
 * 云之家人员
 */
public class YzjPerson {

    /**
     * openId is the key other records use to point at a person: part-time jobs and department
     * heads carry it too.
     */
    private String openId;
    private String uid;
    // 工号
    private String jobNo;
    private String name;
    private String phone;
    private String email;
    // 性别，未填为 0
    private int gender;
    // 生日，格式 yyyy-MM-dd
    private String birthday;
    private String photoUrl;
    // 主任职部门ID
    private String orgId;
    private String jobTitle;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }
}
