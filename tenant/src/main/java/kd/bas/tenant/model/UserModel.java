/*
 * Plain holder for a user record: the full constructor sets all six fields at once, after which
 * only phone and email can change through setters; the no-argument constructor leaves id at 0 and
 * the strings null.
 */
package kd.bas.tenant.model;

/**
 * 用户信息（系统预置用户及超级管理员）
 */
public class UserModel {

    private long id;
    private String number;
    private String name;
    private String phone;
    private String email;
    // 头像
    private String headSculpture;

    public UserModel() {
    }

    /**
     * Arguments go to fields in declaration order, so swapping two String arguments still
     * compiles.
     */
    public UserModel(long id, String number, String name, String phone, String email, String headSculpture) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.headSculpture = headSculpture;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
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

    public String getHeadSculpture() {
        return headSculpture;
    }
}
