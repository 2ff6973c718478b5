/*
 * Mutable bean holding a data center's identity, status flags, administrator contacts, login
 * settings, search-log and OLAP options, its database rows and the current version of each
 * product. Every value is assigned through plain setters with no validation or cross-field checks,
 * so the code that fills an instance decides how consistent the values are. The list and maps
 * start empty and are handed out live.
 */
package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据中心
 */
public class DataCenter {

    /**
     * Boxed, so it stays null until setCenterId is called, whereas tenantId defaults to 0;
     * unboxing a null centerId throws NullPointerException.
     */
    private Long centerId;
    private long tenantId;
    private String code;
    private String dcName;
    /**
     * The boolean flags are false until set.
     */
    private boolean enable;
    private boolean hasSynchronize;
    /**
     * Starts empty. getDataBaseList returns the live list, so adding a DataBase to it attaches
     * that row to this data center, and setDataBaseList swaps in the caller's list without
     * copying.
     */
    private List<DataBase> dataBaseList = new ArrayList<>();
    private String adminPhone;
    private String adminEmail;
    private String userPhone;
    private String outSystemFlag;
    private String version;
    private String loginType;
    private String ssoPlugin;
    private String dcDomain;
    private String useYzj;
    private boolean isDefault;
    private boolean dbReadOnly;
    private boolean dtsEnable;
    private boolean synchronize;
    private boolean esLogEnable;
    private String esLogIds;
    private String esLogArchiveInfo;
    /**
     * esCluster and olapBudget are 0 until set, and the String options stay null.
     */
    private long esCluster;
    private String olapIds;
    private long olapBudget;
    /**
     * Null until setYzjCompany is called, so readers must check for it.
     */
    private YzjCompany yzjCompany;
    /** 产品编码 -> 当前版本 */
    private Map<String, String> versions = new HashMap<>();
    /**
     * This map has no setter, so it is filled only by putting entries into the map that
     * getDisplayName returns.
     */
    private Map<String, String> displayName = new HashMap<>();

    public Long getCenterId() {
        return centerId;
    }

    public void setCenterId(Long centerId) {
        this.centerId = centerId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDcName() {
        return dcName;
    }

    public void setDcName(String dcName) {
        this.dcName = dcName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isHasSynchronize() {
        return hasSynchronize;
    }

    public void setHasSynchronize(boolean hasSynchronize) {
        this.hasSynchronize = hasSynchronize;
    }

    public List<DataBase> getDataBaseList() {
        return dataBaseList;
    }

    public void setDataBaseList(List<DataBase> dataBaseList) {
        this.dataBaseList = dataBaseList;
    }

    public String getAdminPhone() {
        return adminPhone;
    }

    public void setAdminPhone(String adminPhone) {
        this.adminPhone = adminPhone;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public void setAdminEmail(String adminEmail) {
        this.adminEmail = adminEmail;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getOutSystemFlag() {
        return outSystemFlag;
    }

    public void setOutSystemFlag(String outSystemFlag) {
        this.outSystemFlag = outSystemFlag;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getSsoPlugin() {
        return ssoPlugin;
    }

    public void setSsoPlugin(String ssoPlugin) {
        this.ssoPlugin = ssoPlugin;
    }

    public String getDcDomain() {
        return dcDomain;
    }

    public void setDcDomain(String dcDomain) {
        this.dcDomain = dcDomain;
    }

    /**
     * 云之家使用方式: 1 不使用, 2 公有云, 3 私有云
     */
    public String getUseYzj() {
        return useYzj;
    }

    public void setUseYzj(String useYzj) {
        this.useYzj = useYzj;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Backs the isDefault field, so the bean property is named default rather than isDefault.
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isDbReadOnly() {
        return dbReadOnly;
    }

    public void setDbReadOnly(boolean dbReadOnly) {
        this.dbReadOnly = dbReadOnly;
    }

    public boolean isDtsEnable() {
        return dtsEnable;
    }

    public void setDtsEnable(boolean dtsEnable) {
        this.dtsEnable = dtsEnable;
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }

    public boolean isEsLogEnable() {
        return esLogEnable;
    }

    public void setEsLogEnable(boolean esLogEnable) {
        this.esLogEnable = esLogEnable;
    }

    public String getEsLogIds() {
        return esLogIds;
    }

    public void setEsLogIds(String esLogIds) {
        this.esLogIds = esLogIds;
    }

    public String getEsLogArchiveInfo() {
        return esLogArchiveInfo;
    }

    public void setEsLogArchiveInfo(String esLogArchiveInfo) {
        this.esLogArchiveInfo = esLogArchiveInfo;
    }

    public long getEsCluster() {
        return esCluster;
    }

    public void setEsCluster(long esCluster) {
        this.esCluster = esCluster;
    }

    public String getOlapIds() {
        return olapIds;
    }

    public void setOlapIds(String olapIds) {
        this.olapIds = olapIds;
    }

    public long getOlapBudget() {
        return olapBudget;
    }

    public void setOlapBudget(long olapBudget) {
        this.olapBudget = olapBudget;
    }

    public YzjCompany getYzjCompany() {
        return yzjCompany;
    }

    public void setYzjCompany(YzjCompany yzjCompany) {
        this.yzjCompany = yzjCompany;
    }

    public Map<String, String> getVersions() {
        return versions;
    }

    /**
     * Replaces the versions map by reference and leaves displayName as it was.
     */
    public void setVersions(Map<String, String> versions) {
        this.versions = versions;
    }

    /**
     * 产品编码 -> 当前版本的显示名称
     */
    public Map<String, String> getDisplayName() {
        return displayName;
    }
}
