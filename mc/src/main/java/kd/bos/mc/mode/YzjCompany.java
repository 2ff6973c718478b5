/*
 * Mutable bean for the work circle linked to a data center, with getters and setters only; every
 * field is null until set, and no value is checked.
 */
package kd.bos.mc.mode;

/**
 * 数据中心关联的云之家工作圈
 */
public class YzjCompany {

    private String companyName;
    private String eid;
    /**
     * Stores the text exactly as given; nothing in this class decodes it.
     */
    private String keyFile;
    private String yzjurl;
    private String yzjAccount;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    /**
     * 工作圈key文件内容(Base64)
     */
    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getYzjurl() {
        return yzjurl;
    }

    public void setYzjurl(String yzjurl) {
        this.yzjurl = yzjurl;
    }

    public String getYzjAccount() {
        return yzjAccount;
    }

    public void setYzjAccount(String yzjAccount) {
        this.yzjAccount = yzjAccount;
    }
}
