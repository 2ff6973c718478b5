/*
 * Mutable holder for one module's license terms: values go in through setters and come out through
 * getters, with no checks or conversion. Several fields, such as the alias, product id and policy
 * strings, have setters but no getter here. Dates and lists are kept and handed back as the very
 * objects given, so changing one afterwards changes this holder.
 */
package com.kd.tenant.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 模块许可信息
 */
public class ModuleLicenseInfo {

    private String moduleName;
    private String moduleAlias;
    private String groupName;
    private String productId;
    private String countType;
    private String deployType;
    private String billingType;
    private String controlPolicy;
    /**
     * Counts start at zero and the flags at false when no setter has run, so zero cannot be told
     * apart from never set.
     */
    private int licenseNum;
    private int duration;
    private boolean trial;
    private boolean limitEdition;
    /**
     * Each Date is stored by reference; mutating a Date after passing it in, or one returned by a
     * getter, alters the value held here.
     */
    private Date initDate;
    private Date expireDate;
    private Date beginDate;
    private Date endDate;
    /** REG格式：子系统下的模块名 */
    private String[] subModuleNames;
    /** ICRM/KBC格式：子模块数据 */
    private List<Map<String, Object>> subModules;
    /**
     * Unlike the sub-module fields this list starts empty rather than null, and with no setter,
     * callers fill it through the list the getter returns.
     */
    private List<Map<String, Object>> rentRange = new ArrayList<>();

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setModuleAlias(String moduleAlias) {
        this.moduleAlias = moduleAlias;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setCountType(String countType) {
        this.countType = countType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    public void setBillingType(String billingType) {
        this.billingType = billingType;
    }

    public void setControlPolicy(String controlPolicy) {
        this.controlPolicy = controlPolicy;
    }

    public int getLicenseNum() {
        return licenseNum;
    }

    public void setLicenseNum(int licenseNum) {
        this.licenseNum = licenseNum;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public void setLimitEdition(boolean limitEdition) {
        this.limitEdition = limitEdition;
    }

    public void setInitDate(Date initDate) {
        this.initDate = initDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * The two setSubModules overloads fill different fields: the array form sets subModuleNames,
     * the list form sets subModules, and the other field stays as it was.
     */
    public void setSubModules(String[] subModuleNames) {
        this.subModuleNames = subModuleNames;
    }

    public void setSubModules(List<Map<String, Object>> subModules) {
        this.subModules = subModules;
    }

    public List<Map<String, Object>> getRentRange() {
        return rentRange;
    }
}
