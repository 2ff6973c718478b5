/*
 * Holds the parsed state of one license: identity, product and customer details, dates, counters,
 * registration and edition flags, a cell array, module data and a tree of child licenses.
 * Subclasses fill the protected fields by implementing readLicense and getLicenseLabelValue; this
 * class itself stores values and exposes them, with a few computed reads over the dates and cells.
 * Several fields start with defaults so getters return something before any parsing, and
 * collection fields are handed out directly, so callers that change them change this license.
 */
package com.kd.tenant.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;

public abstract class License
{
    protected Map<String, String> app;
    protected String content;
    protected String filename;
    protected String source;
    protected String cdKey;
    protected String softwareName;
    protected String softwareCode;
    /**
     * Held separately from softwareCode, with its own public getter and setter.
     */
    protected String src_SoftwareCode;

    protected License()
    {
    }

    /**
     * Defaults to false; read through isHighAvail and changed only by subclasses or this package,
     * as there is no public setter.
     */
    protected boolean isHighAvail = false;
    protected String password;
    protected int counter;
    /**
     * Returned by getExpireDate; this class does not compare it with the clock.
     */
    protected Date expireDate;
    protected Date lastDate;
    protected Date initDate;
    /**
     * Read by readCell with 1-based addresses and by getCellsCount; it stays null until a subclass
     * assigns it, and both readers throw NullPointerException while it is null.
     */
    protected int[] cells;
    /**
     * Backs isRegistered; with no setter here, only subclasses or this package change it.
     */
    protected boolean registed = false;
    protected String licenseType;
    protected String userInfo;
    protected String userName;
    protected String version;
    protected Date licCreateDate;
    protected Date createDate;
    /**
     * Starts empty rather than null; exposed only inside the package through getLibKey.
     */
    protected String libKey = "";
    protected boolean oldFormat = false;

    protected boolean trial = false;

    protected String id;


    protected String tenantId;

    protected String packageModularType;
    protected String unLimitedPackageType;
    protected String subSystemType = "";


    protected String productVersion = "";

    protected String productName = "";
    protected String controlPolicy = "";
    /**
     * Default equals LICENSE_INDUSTRY_STANDARD, so getIndustry returns it until setIndustry or a
     * subclass changes it.
     */
    protected String industry = "Standard";
    protected String checksum;
    protected String regUsers;
    protected String regUsersSign;
    protected String productInstanceID;
    /**
     * Default product ID returned by getProductID when a subclass assigns nothing else; there is
     * no public setter.
     */
    protected String productID = "V000733";
    protected List moduleDetails;
    protected List modulePackageMap;
    /**
     * Array returned directly by getUnLimitedPackages, with no setter here.
     */
    protected String[] unLimitedPackages;
    protected List validModuleLicenses;
    /**
     * Returned as-is by getValidateStatus; stays 0 unless a subclass sets it.
     */
    protected int validateStatus;
    protected Map subSystemModuleMap;

    protected Date serviceDate;

    protected String checksumPackDate;
    protected String licenseTo;

    protected boolean isTeachEdition = false;

    protected boolean isLimitEdition = false;
    protected int type;
    protected String cellString;
    protected String issuser;
    protected Date rentEndDate;

    protected String sceneType;

    protected String controlType;

    protected String deployType;

    protected String billingType;

    protected List<LicenseProductInfo> productInfoList;

    protected String tag;

    /**
     * Initialised to empty lists so extension properties and children can be appended without a
     * null check.
     */
    protected List<Map<String, Object>> licExtProp = new ArrayList();

    protected List<License> children = new ArrayList();

    /**
     * Parent in the license tree; nothing in this class sets it, so subclasses keep it consistent
     * with children.
     */
    protected License parent;

    protected LicenseProductVendor vendor;

    protected LicenseProductCustomer customer;

    protected Map<String, List<ModuleLicenseInfo>> groupsMap = new HashMap();

    protected String productTag = StringUtils.getEmpty();

    protected String oldProductTag = StringUtils.getEmpty();

    protected String oldSn = StringUtils.getEmpty();

    protected boolean showWatermark = false;

    public static final String LS_PRD = "CLOKD";

    public static final String LS_UAT = "CSZKD";

    /**
     * Contains exactly LS_PRD then LS_UAT.
     */
    public static final String[] LICENSE_SOURCES = {
            "CLOKD",
            "CSZKD"};

    public static final String FILE_SOURCE_REG = "REG";

    public static final String FILE_SOURCE_ICRM = "ICRM";

    public static final String FILE_SOURCE_KBC = "KBC";

    public static final String LICENSE_INDUSTRY_STANDARD = "Standard";

    public static final String DEFAULT_SOFTWARE_NAME = "kingdee eas nextcloud V1.0";

    public static final String DEFAULT_PRODUCT_VERSION = "2.0";

    public String getContent()
    {
        return this.content;
    }

    public String getFilename()
    {
        return this.filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public String getSource()
    {
        return this.source;
    }

    public String getCdKey()
    {
        return this.cdKey;
    }

    public void setCdKey(String key)
    {
        this.cdKey = key;
    }

    public Map<String, String> getApp()
    {
        return this.app;
    }

    public String getCellString()
    {
        return this.cellString;
    }

    public void setCellString(String cellString)
    {
        this.cellString = cellString;
    }

    public int getValidateStatus() {
        return this.validateStatus;
    }

    public Date getLicCreateDate() {
        return this.licCreateDate;
    }

    public Date getCreateDate() {
        return this.createDate;
    }

    public String getUserInfo() {
        return this.userInfo;
    }

    public String getVersion() {
        return this.version;
    }

    public String getSoftwareName()
    {
        return this.softwareName;
    }

    public int getCounter()
    {
        return this.counter;
    }

    /**
     * Same field as getLastDate; both names return lastDate.
     */
    public Date getLastRunDate()
    {
        return this.lastDate;
    }

    public Date getInitialDate()
    {
        return this.initDate;
    }

    public Date getExpireDate()
    {
        return this.expireDate;
    }

    /**
     * Counts whole days since initDate plus one, so the first day is day 1: 36 hours after
     * initDate gives 129600000 / 86400000 = 1, plus 1 = 2. Integer division truncates toward zero,
     * so an initDate up to a day in the future still gives 1; initDate must be non-null.
     */
    public int getUsedDays()
    {
        return (int)((System.currentTimeMillis() - this.initDate.getTime()) / 86400000L) + 1;
    }

    public boolean isRegistered()
    {
        return this.registed;
    }

    public int getCellsCount()
    {
        return this.cells.length;
    }

    /**
     * Addresses are 1-based: readCell(1) returns cells[0]; address 0 or any address above
     * getCellsCount throws ArrayIndexOutOfBoundsException.
     */
    public int readCell(int address)
    {
        return this.cells[(address - 1)];
    }

    /**
     * Protected setters: only subclasses and this package can change software name, code and
     * password.
     */
    protected void setSoftwareName(String name)
    {
        this.softwareName = name;
    }

    protected void setSoftwareCode(String code) {
        this.softwareCode = code;
    }

    protected void setPassword(String pwd)
    {
        this.password = pwd;
    }

    /**
     * Subclasses parse their source here and populate the protected fields; getters return only
     * what has been assigned, or the field defaults otherwise.
     */
    public abstract void readLicense()
            throws Exception;

    /**
     * Looks up one labelled value of the license source; implementations signal a malformed source
     * with LicenseFileErrorException.
     */
    protected abstract String getLicenseLabelValue(String label)
            throws LicenseFileErrorException;

    public boolean isHighAvail()
    {
        return this.isHighAvail;
    }

    public Date getLastDate() {
        return this.lastDate;
    }

    public String getLicenseType() {
        return this.licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getPackageModularType()
    {
        return this.packageModularType;
    }

    public void setPackageModularType(String packageModularType)
    {
        this.packageModularType = packageModularType;
    }

    public String getId()
    {
        return this.id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTenantId()
    {
        return this.tenantId;
    }

    public void setTenantId(String tenantId)
    {
        this.tenantId = tenantId;
    }

    public String getUnLimitedPackageType()
    {
        return this.unLimitedPackageType;
    }

    public void setUnLimitedPackageType(String unLimitedPackageType)
    {
        this.unLimitedPackageType = unLimitedPackageType;
    }

    public boolean isTrial() {
        return this.trial;
    }

    public void setTrial(boolean isTrial) {
        this.trial = isTrial;
    }

    /**
     * List accessors here return and store references, not copies, so edits through them are
     * shared with this license.
     */
    public List getModuleDetails()
    {
        return this.moduleDetails;
    }

    public void setModuleDetails(List moduleDetails)
    {
        this.moduleDetails = moduleDetails;
    }

    public List getModulePackageMap()
    {
        return this.modulePackageMap;
    }

    public String[] getUnLimitedPackages()
    {
        return this.unLimitedPackages;
    }

    public List getValidModuleLicenses()
    {
        return this.validModuleLicenses;
    }

    /**
     * Package-private: code outside this package cannot read libKey.
     */
    String getLibKey() {
        return this.libKey;
    }

    /**
     * oldFormat has no setter here, so only subclasses or this package change it.
     */
    public boolean isOldFormat() {
        return this.oldFormat;
    }

    public String getSoftwareCode()
    {
        return this.softwareCode;
    }

    public String getUserName()
    {
        return this.userName;
    }

    public String getProductVersion()
    {
        return this.productVersion;
    }

    public String getProductName()
    {
        return this.productName;
    }

    public String getSubSystemType()
    {
        return this.subSystemType;
    }

    public String getControlPolicy()
    {
        return this.controlPolicy;
    }

    public void setControlPolicy(String controlPolicy)
    {
        this.controlPolicy = controlPolicy;
    }

    public String getIndustry()
    {
        return this.industry;
    }

    public void setIndustry(String industry)
    {
        this.industry = industry;
    }

    public Date getServiceDate()
    {
        return this.serviceDate;
    }

    public void setServiceDate(Date serviceDate)
    {
        this.serviceDate = serviceDate;
    }

    public String getChecksumPackDate()
    {
        return this.checksumPackDate;
    }

    public void setChecksumPackDate(String checksumPackDate)
    {
        this.checksumPackDate = checksumPackDate;
    }

    public String getLicenseTo()
    {
        return this.licenseTo;
    }

    public void setLicenseTo(String licenseTo)
    {
        this.licenseTo = licenseTo;
    }

    public boolean isLimitEdition()
    {
        return this.isLimitEdition;
    }

    public boolean isTeachEdition()
    {
        return this.isTeachEdition;
    }

    public int getType()
    {
        return this.type;
    }

    public String getChecksum()
    {
        return this.checksum;
    }

    public String getRegUsers()
    {
        return this.regUsers;
    }

    public String getProductInstanceID()
    {
        return this.productInstanceID;
    }

    public void setProductInstanceID(String productInstanceID)
    {
        this.productInstanceID = productInstanceID;
    }

    public String getProductID()
    {
        return this.productID;
    }

    public String getSrc_SoftwareCode()
    {
        return this.src_SoftwareCode;
    }

    public void setSrc_SoftwareCode(String src_softwarecode)
    {
        this.src_SoftwareCode = src_softwarecode;
    }

    public Map getSubSystemModuleMap()
    {
        return this.subSystemModuleMap;
    }

    public String getIssuser()
    {
        return this.issuser;
    }

    public Date getRentEndDate()
    {
        return this.rentEndDate;
    }

    public String getSceneType()
    {
        return this.sceneType;
    }

    public void setSceneType(String sceneType)
    {
        this.sceneType = sceneType;
    }

    public String getControlType() {
        return this.controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getDeployType() {
        return this.deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    public String getBillingType() {
        return this.billingType;
    }

    public void setBillingType(String billingType) {
        this.billingType = billingType;
    }

    public List<LicenseProductInfo> getProductInfoList() {
        return this.productInfoList;
    }

    public void setProductInfoList(List<LicenseProductInfo> productInfoList) {
        this.productInfoList = productInfoList;
    }

    public List<License> getChildren() {
        // Returns the live list created at construction, so adding to it adds a child to this
        // license.
        return this.children;
    }

    public String getProductTag() {
        return this.productTag;
    }

    public String getOldProductTag() {
        return this.oldProductTag;
    }

    public String getOldSn() {
        return this.oldSn;
    }

    /**
     * Defaults to false; with no setter here, a subclass decides whether it becomes true.
     */
    public boolean isShowWatermark() {
        return this.showWatermark;
    }
}
