/*
 * Parses a license file's text into this license object and works out whether it is valid. The
 * constructor splits the content into a label-to-value map and takes the software name from the
 * first bracketed line. readLicense() then decrypts each labelled value into fields on the License
 * superclass, in a fixed order, because later steps read fields set by earlier ones. It finishes
 * by building the per-module, package-map and unlimited-package data, computing validateStatus,
 * and choosing the source tag.
 */
package com.kd.tenant.license;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 许可对象实现类
 */
public class LicenseImpl extends License {
    /**
     * Each label is both the key looked up in the parsed content map and the first argument passed
     * to LicenseUtil.decrypt for that entry's value.
     */
    private static final String LABEL_LICENSE_SERVICE_DATE = "ServiceDate";
    private static final String LABEL_LICENSE_TO = "LicenseTo";
    private static final String LABEL_LICENSE_CHECKSUMPACKDATE = "ChecksumPackDate";
    private static final String LABEL_KEY = "LiberationKey";
    private static final String LABEL_LASTDATE = "LastRunDate";
    private static final String LABEL_INITDATE = "InitialDate";
    private static final String LABEL_EXPIREDATE = "ExpireDate";
    private static final String LABEL_COUNTER = "Counter";
    private static final String LABEL_CHECKSUM = "Checksum";
    private static final String LABEL_CHECKSUMPACK = "ChecksumPack";
    private static final String LABEL_LICENSE_TYPE = "LicenseType";
    private static final String LABEL_LICENSE_VERSION = "LicenceVersion";
    private static final String LABEL_LICENSE_USER = "UserInfo";
    private static final String LABEL_LICENSE_CREATE_TIME = "LicenseCreateDate";
    private static final String LABEL_LICENSE_USERNAME = "UserName";
    private static final String LABEL_LICENSE_UUID = "LicenseID";
    private static final String LABEL_PACKAGE_MODULAR_TYPE = "PackageModuleType";
    private static final String LABEL_UNLIMITED_PACKAGE_TYPE = "UnPackageType";
    private static final String LABEL_LICENSE_IS_TRIAL = "Trial";
    private static final String LABEL_LICENSE_IS_OLD = "OldFormat";
    private static final String LABEL_SUBSYSTEM_MODULER_TYPE = "SubSystemType";
    private static final String LABEL_LICENSE_PRODUCT_VERSION = "ProductVersion";
    private static final String LABEL_LICENSE_PRODUCT_NAME = "ProductName";
    private static final String LABEL_LICENSE_CONTROL_POLICY = "ControlPolicy";
    private static final String LABEL_LICENSE_INDUSTRY = "Industry";
    private static final String LABEL_TEMP_LICENSE = "TempLicense";
    private static final String TEACH_EDITION = "TEACH";
    private static final String LABEL_LICENSE_SOFTWARECODE = "SoftwareCode";
    private static final String LABEL_LICENSE_PRODUCT_INSTANCEID = "ProductInstanceID";
    private static final String LABEL_LICENSE_REGUSERS = "RegUsers";
    /**
     * Starts false and is passed as the isValidate argument to every LicenseUtil.decrypt call in
     * this class.
     */
    private boolean isValidate = false;
    private static final Log LOGGER = LogFactory.getLog(LicenseImpl.class);

    /**
     * Create a new License object through license key file content.
     * 
     * @param content the license file content
     */
    public LicenseImpl(String content) throws LicenseFileErrorException {
        // The content must be stored before getAppFromContent runs, since that method reads
        // this.content rather than taking a parameter.
        this.content = content;
        this.moduleDetails = new ArrayList();
        this.modulePackageMap = new ArrayList();
        this.validModuleLicenses = new ArrayList();
        this.subSystemModuleMap = new HashMap();
        this.validateStatus = 0;
        // The label map is parsed from content only when app is not already set, so an existing
        // map is kept as it is.
        if (Objects.isNull(app)) {
            this.app = getAppFromContent();
        }
    }

    /**
     * 有限的服务到期时间，老格式没有
     * 
     * @param msg
     * @throws LicenseFileErrorException
     */
    private void checkServiceDate(String msg) throws LicenseFileErrorException {
        // ServiceDate is required once present; readLicense only calls this when the entry exists,
        // so old-format files without it are accepted.
        if (msg == null)
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_SERVICE_DATE);
        String str = LicenseUtil.decrypt(LABEL_LICENSE_SERVICE_DATE, msg, isValidate);
        try {
            this.serviceDate = Utils.parseDate(str);
        } catch (ParseException e) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_SERVICE_DATE, e);
        }
    }

    /**
     * 租户标识，老格式没有
     * 
     * @param msg
     * @throws LicenseFileErrorException
     */
    private void checkLicenseTo(String msg) throws LicenseFileErrorException {
        if (msg == null) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_TO);
        }
        String str = LicenseUtil.decrypt(LABEL_LICENSE_TO, msg, isValidate);
        // The tenant identifier has all whitespace stripped after decryption, so a decrypted value
        // of "ab c\n" is stored as "abc".
        this.licenseTo = removeSpecilChar(str);
    }

    /**
     * 注册码
     * 
     * @param msg
     * @throws LicenseFileErrorException
     */
    private void checkSoftWareCode(String msg) throws LicenseFileErrorException {
        // 空兼容旧格式
        if (msg == null) {
            // A missing SoftwareCode leaves softwareCode unchanged. checkLibKey then hashes
            // whatever value it already holds.
            return;
        }
        String str = null;
        try {
            str = LicenseUtil.decrypt(LABEL_LICENSE_SOFTWARECODE, msg, isValidate);
        } catch (Exception ex) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_SOFTWARECODE, ex);
        }
        // The same decrypted value goes into both fields, so src_SoftwareCode keeps the value as
        // read even if softwareCode is changed later.
        this.src_SoftwareCode = str;
        this.softwareCode = str;
    }

    /**
     * Parse the key
     * 
     * @param msg, the key
     * @exception LicenseFileErrorException if the key cannot be parsed.
     */
    private void checkLibKey(String msg) throws LicenseFileErrorException {
        // With no key the license is never marked registered here; readLicense only marks trial
        // licenses outside the register-users policy as registered without a key.
        if (msg == null) {
            // 兼容老格式 无key 用于判断限制编辑
            return;
        }

        // The raw, still-encrypted key text is kept as read, before any check.
        this.libKey = msg;

        try {
            // The expected key is the first 16 characters of the hash of softwareCode,
            // softwareName and password joined in that order. checkSoftWareCode and checkVariant
            // must therefore run before this. A mismatch leaves registed unchanged and throws
            // nothing.
            String key = LicenseUtil.hash(this.softwareCode + this.softwareName + this.password);
            key = key.substring(0, 16);
            String _key = LicenseUtil.decrypt(LABEL_KEY, msg, isValidate);
            if (key.equals(_key))
                this.registed = true;
        } catch (Exception ex) {
            // Any failure while hashing, taking the substring or decrypting is wrapped as a 1000
            // error tagged with the key label.
            throw new LicenseFileErrorException(1000, LABEL_KEY, ex);
        }

    }

    /** Parse the last running date */
    private void checkLastRunDate(String msg) throws LicenseFileErrorException {
        // An absent or empty entry, or one that decrypts to an empty string, falls back to the
        // current time below.
        String lastDateStr = "";
        if (!StringUtils.isEmpty(msg)) {
            lastDateStr = LicenseUtil.decrypt(LABEL_LASTDATE, msg, isValidate);
        }
        if (StringUtils.isEmpty(lastDateStr)) {
            this.lastDate = new Date(System.currentTimeMillis());
            return;
        }
        try {
            this.lastDate = Utils.parseDate(lastDateStr);
        } catch (ParseException e) {
            throw new LicenseFileErrorException(1000, LABEL_LASTDATE, e);
        }
        long lastDateMilli = this.lastDate.getTime();
        long now = System.currentTimeMillis();
        // A stored last-run date later than the current time raises error 1002. A date one day in
        // the future fails, while a date one day in the past passes.
        if (lastDateMilli > now) {
            throw new LicenseFileErrorException(1002);
        }
        // After a past date passes the check, lastDate is moved forward to the current time, so
        // the stored value only records that the check passed.
        this.lastDate.setTime(now);

    }

    /** Parse the initial date */
    private void checkInitialDate(String msg) throws LicenseFileErrorException {
        String initDateStr = "";
        if (!StringUtils.isEmpty(msg)) {
            initDateStr = LicenseUtil.decrypt(LABEL_INITDATE, msg, isValidate);
        }
        // A missing or empty initial date defaults to the current time, which becomes the start
        // point for the trial duration in checkLicenseFile.
        if (StringUtils.isEmpty(initDateStr)) {
            this.initDate = new Date(System.currentTimeMillis());
            return;
        }
        try {
            this.initDate = Utils.parseDate(initDateStr);
        } catch (ParseException e) {
            throw new LicenseFileErrorException(1000, LABEL_INITDATE, e);
        }
    }

    /**
     * 授权类型 检查解析
     * 
     * @param msg
     * @throws LicenseFileErrorException
     */
    private void checkLicenseType(String msg) throws LicenseFileErrorException {
        if (msg == null) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_TYPE);
        }
        // The decrypted value is the semicolon-separated module list that parseModuleDetails reads
        // at the end of readLicense.
        this.licenseType = LicenseUtil.decrypt(LABEL_LICENSE_TYPE, msg, isValidate);
    }

    /**
     * 授权唯一标识 UUID
     * 
     * @param msg
     * @throws LicenseFileErrorException
     */
    private void checkLicenseUuid(String msg) throws LicenseFileErrorException {
        if (msg == null) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_UUID);
        }
        this.id = LicenseUtil.decrypt(LABEL_LICENSE_UUID, msg, isValidate);
    }

    /**
     * 授权类型 是否试用
     * 
     * @param msg
     * @throws LicenseFileErrorException
     */
    private void checkTrial(String msg) throws LicenseFileErrorException {
        if (msg == null) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_IS_TRIAL);
        }
        String str = LicenseUtil.decrypt(LABEL_LICENSE_IS_TRIAL, msg, isValidate);
        // The value is trimmed first, so " true " counts as true. Any text other than a
        // case-insensitive "true" gives false.
        this.trial = Boolean.parseBoolean(str.trim());
    }

    /**
     * 授权格式 是否是老格式
     * 
     * @param msg
     * @throws LicenseFileErrorException
     */
    private void checkOldFormat(String msg) throws LicenseFileErrorException {
        // Both null and empty values are skipped, leaving oldFormat at its existing value.
        if (msg == null || !StringUtils.isNotEmpty(msg)) {
            return;
        }
        String str = LicenseUtil.decrypt(LABEL_LICENSE_IS_OLD, msg, isValidate);
        this.oldFormat = Boolean.parseBoolean(str.trim());
    }

    /**
     * EAS子系统模块
     * 
     * @param msg
     * @throws LicenseFileErrorException
     */
    private void checkSubSystem(String msg) throws LicenseFileErrorException {
        //EAS版本以及subsystem可以为空
        if (msg == null) {
            // The entry must exist, but an empty value is allowed and leaves subSystemType unset,
            // so parseSubSystemType then returns without adding anything.
            throw new LicenseFileErrorException(1000, LABEL_SUBSYSTEM_MODULER_TYPE);
        }
        if (StringUtils.isNotEmpty(msg)) {
            this.subSystemType = LicenseUtil.decrypt(LABEL_SUBSYSTEM_MODULER_TYPE, msg, isValidate);
        }
    }
    /**
     * EAS版本纬度 检查解析
     */
    private void checkEasVersion(String msg) throws LicenseFileErrorException {
        //EAS版本以及subsystem可以为空
        if (msg == null) {
            // As with SubSystemType, the entry must be present but may be empty. productVersion
            // later decides the source tag at the end of readLicense.
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_PRODUCT_VERSION);
        }
        if (StringUtils.isNotEmpty(msg)) {
            this.productVersion = LicenseUtil.decrypt(LABEL_LICENSE_PRODUCT_VERSION, msg, isValidate);
        }
    }
    /**
     * 产品名称
     * @param msg
     * @throws LicenseFileErrorException
     */
    private void checkProductName(String msg) throws LicenseFileErrorException {
        // 产品名可以为空 老格式没有
        if (msg == null || !StringUtils.isNotEmpty(msg)) {
            return;
        }
        this.productName = LicenseUtil.decrypt(LABEL_LICENSE_PRODUCT_NAME, msg, isValidate);

    }
    /**
     * 控制策略
     * 
     * @param msg
     * @throws LicenseFileErrorException
     */
    private void checkControlPolicy(String msg) throws LicenseFileErrorException {
        // The entry is required but may be empty. ControlPolicy.isByRegistUsers in readLicense is
        // then given the existing controlPolicy value.
        if (msg == null) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_CONTROL_POLICY);
        }
        if (StringUtils.isNotEmpty(msg)) {
            this.controlPolicy = LicenseUtil.decrypt(LABEL_LICENSE_CONTROL_POLICY, msg, isValidate);
        }
    }
    /**
     * 行业
     * @param msg
     * @throws LicenseFileErrorException
     */
    private void checkIndustry(String msg) throws LicenseFileErrorException {
        // 行业可为空 老格式没有
        if (msg == null || !StringUtils.isNotEmpty(msg)) {
            return;
        }
        String str = LicenseUtil.decrypt(LABEL_LICENSE_INDUSTRY, msg, isValidate);
        this.industry = str.trim();
    }

    /**
     * 升级打包的开发大类 检查解析
     */
    private void checkPackageModuleType(String msg) throws LicenseFileErrorException {
        if (msg == null) {
            throw new LicenseFileErrorException(1000, LABEL_PACKAGE_MODULAR_TYPE);
        }
        // Holds the semicolon-separated "package,module" pairs that parseModulePackageMap turns
        // into ModuleMapInfo entries.
        this.packageModularType = LicenseUtil.decrypt(LABEL_PACKAGE_MODULAR_TYPE, msg, isValidate);
    }

    /**
     * 无限授权包列表 检查解析
     * 
     * @param msg
     * @throws LicenseFileErrorException
     */
    private void checkUnlimitePackageType(String msg) throws LicenseFileErrorException {
        if (msg == null) {
            throw new LicenseFileErrorException(1000, LABEL_UNLIMITED_PACKAGE_TYPE);
        }
        // Holds the comma-separated package list that parseUnLimitedPackages splits.
        this.unLimitedPackageType = LicenseUtil.decrypt(LABEL_UNLIMITED_PACKAGE_TYPE, msg, isValidate);
    }

    /** Parse the expired date */
    private void checkExpireDate(String msg) throws LicenseFileErrorException {
        if (msg == null) {
            throw new LicenseFileErrorException(1000, LABEL_EXPIREDATE);
        }
        String str = LicenseUtil.decrypt(LABEL_EXPIREDATE, msg, isValidate);

        try {
            // In non-register-users trial mode, modules get their expiry from initDate plus
            // duration. Under the register-users policy, parseModuleDetails copies this date to
            // every module.
            this.expireDate = Utils.parseDate(str);
        } catch (ParseException e) {
            throw new LicenseFileErrorException(1000, LABEL_EXPIREDATE, e);
        }
    }

    /** Parse the start counter */
    private void checkCounter(String msg) throws LicenseFileErrorException {
        // A missing value, or one that decrypts to empty, counts as 0. The stored counter is
        // always one more than the file's value: "5" gives 6, and nothing gives 1. Non-numeric
        // text throws NumberFormatException from parseInt.
        String counterStr = "0";
        if (!StringUtils.isEmpty(msg)) {
            counterStr = LicenseUtil.decrypt(LABEL_COUNTER, msg, isValidate);
        }
        if (StringUtils.isEmpty(counterStr)) {
            counterStr = "0";
        }
        this.counter = Integer.parseInt(counterStr) + 1;
    }

    /**
     * 经过Base64加密的注册用户名
     *
     * @param regUsers
     * @throws LicenseFileErrorException
     */
    private void checkRegUsers(String regUsers) throws LicenseFileErrorException {
        byte[] base64key;
        try {
            // The value is Base64-decoded without decryption and read as GBK text. A bad Base64
            // string or an unsupported charset becomes a 1000 error with no label.
            base64key = Base64.getDecoder().decode(regUsers);
            this.regUsers = new String(base64key, "GBK");
        } catch (Exception e) {
            throw new LicenseFileErrorException(1000, e);
        }
    }

    /**
     * 实例id
     * @param productInstanceID
     */
    private void checkProductInstanceID(String productInstanceID) throws LicenseFileErrorException {

        // Called only under the register-users policy, where an empty or missing instance id is
        // rejected.
        if (StringUtils.isEmpty(productInstanceID)) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_PRODUCT_INSTANCEID);
        }
       
        this.productInstanceID = LicenseUtil.decrypt(LABEL_LICENSE_PRODUCT_INSTANCEID, productInstanceID, isValidate);
    }

    /**
     * 软件名缺省值
     */
    private void checkVariant() {
        // A default name is applied only when no bracketed header line set softwareName. It runs
        // first in readLicense because checkLibKey hashes the name.
        this.softwareName = (this.softwareName == null ? "YourAppName" : this.softwareName);
    }

    /**
     * Decrypts one raw map value on demand. The three checksum labels use the four-argument
     * decrypt with false, and every other label uses the three-argument form.
     */
    @Override
    protected String getLicenseLabelValue(String label) throws LicenseFileErrorException {
        String value = app.get(label);
        String str = null;
        if ("Checksum".equals(label) || "ChecksumPack".equals(label) || LABEL_LICENSE_CHECKSUMPACKDATE.equals(label))
            str = LicenseUtil.decrypt(label, value, this.isValidate, false);
        else {
            str = LicenseUtil.decrypt(label, value, this.isValidate);
        }
        return str;
    }

    private Map<String, String> getAppFromContent() throws LicenseFileErrorException {
        // Null or empty content is rejected with error 1001 before any parsing.
        if (StringUtils.isEmpty(this.content)) {
            throw new LicenseFileErrorException(1001, "无法获取许可文件内容");
        }
        String[] lines = this.content.split("\n");

        Map current = new HashMap();
        // 获取applicaiton
        for (String line : lines) {
            // 第一个有效行的名称字符串头尾为[]即为application
            line = line.trim();
            // Only the first trimmed line that is wrapped in square brackets counts. Its inner
            // text names the software, is stored as productTag, and initializes the LicenseKey
            // singleton with that name.
            if (line.startsWith("[") && line.endsWith("]")) {
                this.softwareName = line.substring(1, line.length() - 1);
                this.productTag = this.softwareName;
                LicenseKey.getInstance().init(this.softwareName);
                break;
            }
        }
        for (String line : lines) {

            line = line.trim();
            // Each line is split at its first '=', so "a=b=c" maps key "a" to "b=c". Text around
            // '=' is not trimmed, so "a = b" gives key "a " and value " b". Lines without '=',
            // including the header, are skipped, and a repeated key keeps the last value.
            int index = line.indexOf('=');
            if (index == -1)
                continue;

            String key = line.substring(0, index);
            String value = line.substring(index + 1);
            current.put(key, value);
        }
        return current;
    }

    /**
     * Read the license key then and set some information of the
     * <code>License</code> object.
     * 
     * @exception Exception
     */
    @Override
    public void readLicense() throws Exception {
        // The check order matters. The name default comes before the key hash, the dates and
        // subsystem map come before parseModuleDetails, and getValidate comes after all parsing.
        checkVariant();
        //行业
        String _industry = (String) this.app.get(LABEL_LICENSE_INDUSTRY);
        checkIndustry(_industry);
        //EAS版本
        String _easVersion = (String) this.app.get(LABEL_LICENSE_PRODUCT_VERSION);
        checkEasVersion(_easVersion);
        // key
        String _libkey = (String) this.app.get(LABEL_KEY);
        // 上次更新日期
        String _lastRunDate = (String) this.app.get(LABEL_LASTDATE);
        // Initial Date
        String _initialDate = (String) this.app.get(LABEL_INITDATE);
        // Expired date
        String _expireDate = (String) this.app.get(LABEL_EXPIREDATE);
        // Current counter
        String _counter = (String) this.app.get(LABEL_COUNTER);
        //老格式 授权类型
        String _licenseType = (String) this.app.get(LABEL_LICENSE_TYPE);
        //版本
        String _version = (String) this.app.get(LABEL_LICENSE_VERSION);
        //用户信息
        String _userInfo = (String) this.app.get(LABEL_LICENSE_USER);
        //创建时间
        String _createDate = (String) this.app.get(LABEL_LICENSE_CREATE_TIME);
        //注册用户名
        String _userName = (String) this.app.get(LABEL_LICENSE_USERNAME);
        //子系统
        String _subSystemType = (String) this.app.get(LABEL_SUBSYSTEM_MODULER_TYPE);
        // 产品名称
        String _productName = (String) this.app.get(LABEL_LICENSE_PRODUCT_NAME);
        // 控制策略
        String _controlPolicy = (String) this.app.get(LABEL_LICENSE_CONTROL_POLICY);
        // 注册码
        String _softwareCode = (String) this.app.get(LABEL_LICENSE_SOFTWARECODE);
        // 许可UUID
        String _uuid = (String) this.app.get(LABEL_LICENSE_UUID);
        String _isTrial = (String) this.app.get(LABEL_LICENSE_IS_TRIAL);
        String _tempLicense = (String) this.app.get(LABEL_TEMP_LICENSE);
        String _packageModuleType = (String) this.app.get(LABEL_PACKAGE_MODULAR_TYPE);
        String _unLimitePackageType = (String) this.app.get(LABEL_UNLIMITED_PACKAGE_TYPE);
        String _oldFormat = (String) this.app.get(LABEL_LICENSE_IS_OLD);
        String _serviceDate = (String) this.app.get(LABEL_LICENSE_SERVICE_DATE);
        String _licenseTo = (String) this.app.get(LABEL_LICENSE_TO);
        
        String _regUsers = (String) this.app.get(LABEL_LICENSE_REGUSERS);
        String _productInstanceID=(String) this.app.get(LABEL_LICENSE_PRODUCT_INSTANCEID);
      
        
        //公共信息获取
        //授权唯一标识 UUID
        checkLicenseUuid(_uuid);
        //注册码 兼容老格式
        checkSoftWareCode(_softwareCode);
        //授权类型 是否试用
        checkTrial(_isTrial);
        checkControlPolicy(_controlPolicy);
        // Trial and control policy must be decoded before this point, because together they decide
        // how registration is established.
        boolean isRegist = ControlPolicy.isByRegistUsers(controlPolicy);
        //授权类型 是否试用
        if(trial && !isRegist){
            // A trial license outside the register-users policy counts as registered without any
            // key check.
            this.registed = true;
        }
        //限制编辑或者注册策略
        if((!trial) || isRegist)
          checkLibKey(_libkey);
        //老格式 授权类型
        checkLicenseType(_licenseType);
        checkLastRunDate(_lastRunDate);
        checkInitialDate(_initialDate);
        checkVersion(_version);
        checkUserInfo(_userInfo);
        cehckCreateDate(_createDate);
        checkExpireDate(_expireDate);
        checkCounter(_counter);
        checkUserName(_userName);
        checkSubSystem(_subSystemType);
        //产品名字为空兼容老的授权格式
        checkProductName(_productName);
        //注册用户策略
        if (isRegist) {
            // RegUsers is optional and only decoded when present, but ProductInstanceID is then
            // mandatory under this policy.
            LOGGER.info(String.format("RegUsers:%s", _regUsers));
            if (Objects.nonNull(_regUsers))
                checkRegUsers(_regUsers);
            
            checkProductInstanceID(_productInstanceID);
        } 
        // Reads the SubSystemType entry again, independently of checkSubSystem's result, to set
        // the high-availability flag.
        hasHighAvailModule();
        // TempLicense must be read before parseModuleDetails, which copies isLimitEdition into
        // every module.
        checkTempLicense(_tempLicense);
        checkPackageModuleType(_packageModuleType);
        checkUnlimitePackageType(_unLimitePackageType);
        // 新老格式
        checkOldFormat(_oldFormat);
        //有效期判断
        if (_serviceDate != null)
            checkServiceDate(_serviceDate);
        //老格式没有租户标识
        if (_licenseTo != null)
            checkLicenseTo(_licenseTo);
        // The subsystem map must be filled before parseModuleDetails, which looks up each module's
        // sub-modules in it. Unlimited packages must be parsed before getValidate checks them.
        parseSubSystemType(this.subSystemType);
        parseModuleDetails(this.licenseType);
        parseUnLimitedPackages(this.unLimitedPackageType);
        parseModulePackageMap(this.packageModularType);
        this.validateStatus = getValidate();
        // Only product versions exactly "1.0" or "2.0" give "REG". Any other value, including null
        // or an empty version, gives "ICRM".
        boolean isReg = "1.0".equals(productVersion) || "2.0".equals(productVersion);
        this.source = isReg ? "REG" : "ICRM";
        // The license adds itself as one of its own children.
        this.children.add(this);
    }

    private void checkTempLicense(String _tempLicense) throws LicenseFileErrorException {
        // Absent TempLicense leaves isLimitEdition unchanged. When present, the trimmed value must
        // read "true" to enable it.
        if (_tempLicense == null) {
            return;
        }
        String str = LicenseUtil.decrypt(LABEL_TEMP_LICENSE, _tempLicense, isValidate);
        this.isLimitEdition = Boolean.parseBoolean(str.trim());
    }

    private void parseModuleDetails(String moduleDetailsStr) throws LicenseFileErrorException {
        // Entries are separated by ';'. Only a string made entirely of separators splits to an
        // empty array and is rejected, while blank entries are skipped below.
        String[] strs = moduleDetailsStr.split(";");
        if (strs.length == 0) {
            throw new LicenseFileErrorException(1000, "ModuleLicence");
        }

        for (String str : strs) {
            if ((str == null) || (str.trim().equals("")))
                continue;
            // Each entry needs exactly five comma fields: name, alias, license count, expiry date
            // and trial duration. Name and count must be non-empty. Because split drops trailing
            // empty strings, an entry ending in an empty duration yields four fields and is
            // rejected.
            String[] temps = str.split(",");
            if ((temps.length != 5) || (temps[0] == null) || (temps[0].length() == 0) || (temps[2] == null)
                    || (temps[2].length() == 0)) {
                throw new LicenseFileErrorException(1000, "ModuleLicence");
            }
            // A TEACH entry with count 1 only sets the teach-edition flag and adds no module.
            // TEACH with any other count is treated as an ordinary module.
            if (temps[0].equals("TEACH") && (Integer.parseInt(temps[2]) == 1))
                this.isTeachEdition = true;
            else {
                Date exprieDate = null;

                int duration = 0;
                try {
                    // The count is parsed here only so that a bad number becomes a ModuleLicence
                    // error inside the try. Non-trial modules take their expiry from the fourth
                    // field. Trial modules take their duration from the fifth field and leave
                    // expiry null unless the register-users policy copies the license expiry.
                    Integer.parseInt(temps[2]);
                    if (!this.trial)
                        exprieDate = Utils.parseDate(temps[3]);
                    else {
                        duration = Integer.parseInt(temps[4]);
                        // 允许用户注册且模块不限制试用版的情况下 开始延用使用天数，修改为跟随产品试用期 重构结果
                        if (ControlPolicy.isByRegistUsers(getControlPolicy())) {
                            exprieDate = this.expireDate;
                        }
                    }
                } catch (NumberFormatException | ParseException ex) {
                    throw new LicenseFileErrorException(1000, "ModuleLicence", ex);
                }

                String[] subModules = null;
                // Sub-modules come from the subsystem map keyed by module name. For example, a map
                // entry "FI" to "GL,AR" gives the FI module sub-modules ["GL","AR"], and with no
                // entry they stay null.
                String modules = (String) this.subSystemModuleMap.get(temps[0]);
                if ((modules != null) && (!modules.trim().equals(""))) {
                    subModules = modules.split(",");
                }
                ModuleLicenseInfo obj = new ModuleLicenseInfo();
                obj.setModuleName(temps[0]);
                obj.setModuleAlias(temps[1]);
                obj.setLicenseNum(Integer.parseInt(temps[2]));
                obj.setExpireDate(exprieDate);
                obj.setDuration(duration);
                obj.setTrial(this.trial);
                obj.setLimitEdition(this.isLimitEdition);
                obj.setInitDate(this.initDate);
                obj.setSubModules(subModules);
                // 控制策略
                obj.setControlPolicy(this.controlPolicy);
                // 对于用户名限制方式，开始时间和结束时间 以非试用期时间为准
                obj.setBeginDate(this.createDate);
                obj.setEndDate(exprieDate);
                this.moduleDetails.add(obj);
            }
        }
    }

    private void parseModulePackageMap(String modulePackageType) throws LicenseFileErrorException {
        String[] strs = modulePackageType.split(";");
        if (strs.length == 0) {
            throw new LicenseFileErrorException(1000, "ModuleLicence");
        }

        for (String str : strs) {
            if ((str == null) || (str.trim().equals("")))
                continue;
            // Each non-blank entry must be exactly "package,module" with both parts non-empty.
            String[] temps = str.split(",");
            if ((temps.length != 2) || (temps[0] == null) || (temps[0].length() == 0) || (temps[1] == null)
                    || (temps[1].length() == 0)) {
                throw new LicenseFileErrorException(1000, "ModuleLicence");
            }
            String packageName = temps[0];
            ModuleMapInfo obj = new ModuleMapInfo();
            // One trailing '*' is stripped from the package name, so "com.x.*,FI" maps UI name
            // "com.x." to module "FI".
            if (packageName.endsWith("*")) {
                packageName = packageName.substring(0, temps[0].length() - 1);
            }
            obj.setUIName(packageName);
            obj.setModuleName(temps[1]);
            this.modulePackageMap.add(obj);
        }
    }

    private void parseUnLimitedPackages(String pStr) {
        // An empty string splits into one empty element, giving an array of length one. Each
        // element loses one trailing '*', so "a*,b" gives ["a","b"].
        String[] strs = pStr.split(",");
        this.unLimitedPackages = new String[strs.length];
        for (int i = 0; i < strs.length; ++i) {
            if (strs[i].endsWith("*")) {
                this.unLimitedPackages[i] = strs[i].substring(0, strs[i].length() - 1);
            } else {
                this.unLimitedPackages[i] = strs[i];
            }
        }
    }

    // 创建时间，为试用期计算依据
    private void cehckCreateDate(String msg) throws LicenseFileErrorException {
        // The creation date is required and becomes each module's begin date in
        // parseModuleDetails, so this must run before that method.
        if (msg == null) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_CREATE_TIME);
        }
        String str = LicenseUtil.decrypt(LABEL_LICENSE_CREATE_TIME, msg, isValidate);
        try {
            this.createDate = Utils.parseDate(str);
        } catch (ParseException e) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_CREATE_TIME, e);
        }
    }

    private void checkUserInfo(String msg) throws LicenseFileErrorException {
        if (msg == null) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_USER);
        }
        this.userInfo = LicenseUtil.decrypt(LABEL_LICENSE_USER, msg, isValidate);

    }

    private void checkUserName(String msg) throws LicenseFileErrorException {
        if (msg == null) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_USERNAME);
        }
        this.userName = LicenseUtil.decrypt(LABEL_LICENSE_USERNAME, msg, isValidate);

    }

    private void checkVersion(String msg) throws LicenseFileErrorException {
        if (msg == null) {
            throw new LicenseFileErrorException(1000, LABEL_LICENSE_VERSION);
        }
        this.version = LicenseUtil.decrypt(LABEL_LICENSE_VERSION, msg, isValidate);
    }

    /**
     * Returns 1 when at least one module remains unexpired after checkLicenseFile for the
     * applicable mode, otherwise 0. A non-trial license that is not registered gets 0 without
     * checking modules.
     */
    private int getValidate() {
        int validate = 0;
        if ((isRegistered()) && (!this.trial)) {
            if (checkLicenseFile(false))
                validate = 1;
        } else if (this.trial) {
            if (checkLicenseFile(true))
                validate = 1;
        } else if ((isRegistered()) && ((this.moduleDetails == null) || (this.moduleDetails.size() == 0))
                && (this.unLimitedPackages.length > 0))
            validate = 1;
        return validate;
    }

    private boolean checkLicenseFile(boolean trial) {
        // Modules that pass are appended to validModuleLicenses, which is not cleared here, so
        // this relies on being called once per readLicense.
        Date now = new Date();
        if (!trial) {
            for (Object moduleDetail : this.moduleDetails) {
                ModuleLicenseInfo info = (ModuleLicenseInfo) moduleDetail;
                // Non-trial modules always have an expiry parsed from their fourth field, so this
                // comparison only keeps modules whose expiry is still ahead.
                if (info.getExpireDate().after(now))
                    this.validModuleLicenses.add(info);
            }
        } else {
            for (Object moduleDetail : this.moduleDetails) {
                ModuleLicenseInfo info = (ModuleLicenseInfo) moduleDetail;
                // A trial module's expiry is initDate shifted by its duration through
                // Utils.addDate. Under the register-users policy, the license expiry copied in
                // parseModuleDetails is used instead. The result is written back onto the module,
                // replacing the null left by parsing.
                Date expireDate = Utils.addDate(this.initDate, info.getDuration());
                if (ControlPolicy.isByRegistUsers(getControlPolicy()))
                    expireDate = info.getExpireDate();
                info.setExpireDate(expireDate);
                if (expireDate.after(now))
                    this.validModuleLicenses.add(info);
            }
        }
        return this.validModuleLicenses.size() > 0;
    }

    /**
     * 解析所有的子系统类型
     * 
     * @param subsystemType
     * @throws LicenseFileErrorException
     */
    private void parseSubSystemType(String subsystemType) throws LicenseFileErrorException {
        // A null or blank subsystem string adds nothing to the map and is not an error.
        if ((subsystemType == null) || (subsystemType.trim().equals("")))
            return;
        String[] strs = subsystemType.trim().split(";");
        if (strs.length == 0) {
            throw new LicenseFileErrorException(1000, "SubSystemType");
        }

        for (String temp : strs) {
            if (temp.trim().equals(""))
                continue;
            // Entries have the form "SYSTEM:mod1,mod2". An entry needs a ':' so that a second
            // piece exists, and only the first two colon-separated pieces are used.
            String[] systemModules = temp.split(":");
            this.subSystemModuleMap.put(systemModules[0], systemModules[1]);
        }
    }
    
    /**
     * 删除特殊字符
     * @param str
     * @return
     */
    private static String removeSpecilChar(String str){
        String result = "";
        if(null != str){
            // Every whitespace character, including newline, carriage return and tab, is removed.
            // Null input gives an empty string rather than null.
            Pattern pat= Pattern .compile("\\s*|\n|\r|\t");
            Matcher mat=pat.matcher(str);  
            result = mat.replaceAll("");
        }
        return result;
    }
    
    /**
     * 检查是否有高可用集群许可
     * @throws LicenseFileErrorException
     */
    private void hasHighAvailModule() throws LicenseFileErrorException {
        String subSystemType = this.getLicenseLabelValue(LABEL_SUBSYSTEM_MODULER_TYPE);
        // The flag is only ever set to true here. If the marker text is absent, isHighAvail keeps
        // its existing value.
        if(subSystemType.contains("BOSCLUCOM")){
            this.isHighAvail = true;
        }
    }
}
