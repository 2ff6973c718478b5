/*
 * Reads a v2.0 license whose content is JSON text. The constructor flattens the top-level fields
 * into the string map app. readLicense then checks the RSA signature over the data, productId and
 * produceVersion labels, trying each license source in turn, and AES-decrypts the data label into
 * a JSON object. Fields of that object fill the inherited license state. Its groups array becomes
 * both a semicolon-joined license type string and a list of ModuleLicenseInfo entries with their
 * sub-modules. LicenseV2Key supplies the keys, and its init must run for a source before the
 * signature check and decryption use them.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * License file in the v2.0 format.
 *
 */
public class LicenseV2Impl extends License {

    /**
     * Obtained from LicenseV2Key.getInstance; readLicense re-initialises it for each license
     * source, so its RSA and AES parts follow the last source passed to init.
     */
    private LicenseV2Key licenseKey;

    // data_verify
    private static final String PARAM_PRODUCT_ID = "productId";
    /**
     * The key is produceVersion, not productVersion; it is one of the three labels joined into the
     * signed text, while PARAM_VERSION below names the label the product version is read from.
     */
    private static final String PARAM_PRODUCT_VERSION = "produceVersion";
    private static final String PARAM_DATA = "data";
    private static final String PARAM_SIGN = "sign";
    private static final String PARAM_SOFTWARE_NAME = "licenseName";
    private static final String PARAM_VERSION = "productVersion";

    /**
     * These keys are looked up in the decrypted data object, not in the top-level label map.
     */
    private static final String LABEL_CREATE_DATE = "createDate";
    private static final String LABEL_EXPIRE_DATE = "expireDate";
    private static final String LABEL_RENT_END_DATE = "rentEndDate";
    private static final String LABEL_SERVICE_END_DATE = "serviceEndDate";
    private static final String LABEL_ISS_USER = "issuer";
    private static final String LABEL_DEVICE_ID = "deviceId";
    private static final String LABEL_PRODUCT_ID = "productId";
    private static final String LABEL_TYPE = "type";
    private static final String LABEL_INSTANCE_ID = "instanceId";
    private static final String LABEL_SN = "sn";
    private static final String LABEL_CODE = "code";
    private static final String LABEL_EXTRA_DATA = "extraData";
    private static final String LABEL_GROUPS = "groups";
    private static final String LABEL_REG_USERS = "regUsers";

    // groups
    private static final String LABEL_COUNT = "count";
    private static final String LABEL_NAME = "name";
    private static final String LABEL_SIMPLE_CODE = "simpleCode";
    private static final String LABEL_MODULES = "modules";
    private static final String LABEL_ISV_CODE = "isvCode";

    /**
     * Charset used to turn the Base64-decoded regUsers bytes into text.
     */
    private static final String CHARSET_GBK = "GBK";

    private static final Log LOGGER = LogFactory.getLog(LicenseV2Impl.class);

    public LicenseV2Impl(String content) throws LicenseFileErrorException {
        // Delegates with a fixed licenseSource; the sources actually tried for verification come
        // from LICENSE_SOURCES in readLicense.
        this(content, "CLOKD");
    }

    public LicenseV2Impl(String content, String licenseSource) throws LicenseFileErrorException {
        this.content = content;
        this.moduleDetails = new ArrayList();
        this.modulePackageMap = new ArrayList();
        this.validModuleLicenses = new ArrayList();
        this.subSystemModuleMap = new HashMap();
        this.validateStatus = 0;
        this.source = "ICRM";
        // The label map is built from content only while app is still null, so a map already set
        // is reused and content is not parsed again; a parse failure surfaces as
        // LicenseFileErrorException code 1000.
        if (Objects.isNull(app)) {
            app = getAppFromContent();
        }
        // Provisional name passed to licenseKey.init in readLicense; it falls back to the default
        // when the licenseName label is absent, and readLicense may replace it later.
        this.softwareName = app.getOrDefault(PARAM_SOFTWARE_NAME, "kingdee eas nextcloud V1.0");
        this.licenseKey = LicenseV2Key.getInstance();
    }

    @Override
    public void readLicense() throws Exception {
        final String data = getLicenseLabelValue(PARAM_DATA);
        // The signed text is the ciphertext followed by the productId and produceVersion values
        // with no separator, e.g. data "abc", productId "P1", produceVersion "2" gives "abcP12".
        final String data4verify = data + getLicenseLabelValue(PARAM_PRODUCT_ID) + getLicenseLabelValue(PARAM_PRODUCT_VERSION);
        boolean signVerified = false;
        // Each source re-initialises the key for this software name, and the loop stops at the
        // first source whose key verifies the sign; an empty sign throws instead of returning
        // false, ending the loop at once.
        for (String licenseSource : LICENSE_SOURCES) {
            this.licenseKey.init(licenseSource, this.softwareName);
            if (signVerified = getVerifiedResult(data4verify, getLicenseLabelValue(PARAM_SIGN))) {
                break;
            }
        }
        if (!signVerified) {
            throw new Exception("RSA验签失败");
        }
        LOGGER.info("License v2.0 sign verified success!");

        // Decryption uses the AES key of the source that passed verification, since the loop
        // leaves licenseKey initialised with it.
        final JSONObject info = getDecryptedData(data);
        // A null parse result returns without setting any field and without adding this license to
        // children.
        if (Objects.isNull(info)) {
            return;
        }
        LOGGER.info("License v2.0 decrypted success!");

        String productVersion = getLicenseLabelValue(PARAM_VERSION);
        if (StringUtils.isEmpty(productVersion)) {
            productVersion = "2.0";
        }
        // The name falls back in order: licenseName label, then productId inside the decrypted
        // data, then the fixed default.
        String softwareName = getLicenseLabelValue(PARAM_SOFTWARE_NAME);
        if (StringUtils.isEmpty(softwareName)) {
            softwareName = info.getString(LABEL_PRODUCT_ID);
        }
        if (StringUtils.isEmpty(softwareName)) {
            softwareName = "kingdee eas nextcloud V1.0";
        }
        String sn = info.getString(LABEL_SN);
        // When sn is empty, the code field supplies the license id.
        if (StringUtils.isEmpty(sn)) {
            sn = info.getString(LABEL_CODE);
        }

        this.id = sn;
        this.version = productVersion;
        this.productVersion = productVersion;
        this.softwareName = softwareName;
        this.productTag = softwareName;
        // type becomes -1 when the key is missing or holds null.
        this.type = Objects.isNull(info.get(LABEL_TYPE)) ? -1 : info.getInteger(LABEL_TYPE);
        this.productInstanceID = info.getString(LABEL_INSTANCE_ID);

        this.createDate = info.getDate(LABEL_CREATE_DATE);
        this.expireDate = info.getDate(LABEL_EXPIRE_DATE);
        this.serviceDate = info.getDate(LABEL_SERVICE_END_DATE);
        this.rentEndDate = info.getDate(LABEL_RENT_END_DATE);
        // deviceId feeds both softwareCode and userInfo.
        this.softwareCode = info.getString(LABEL_DEVICE_ID);
        this.userInfo = info.getString(LABEL_DEVICE_ID);
        this.issuser = info.getString(LABEL_ISS_USER);

        // groups is kept as JSON text and parsed separately by each helper; getModuleDetails must
        // run after createDate and expireDate are set because it copies them into every module
        // entry.
        final String groups = info.getString(LABEL_GROUPS);
        this.licenseType = getLicenseType(groups);
        this.moduleDetails = getModuleDetails(groups);

        final JSONObject extra = info.getJSONObject(LABEL_EXTRA_DATA);
        if (Objects.nonNull(extra)) {
            this.regUsers = getDecryptedRegUsers(extra.getString(LABEL_REG_USERS));
            LOGGER.info("License v2.0 regUsers decrypted success!");
        }

        // The license lists itself as its own child.
        this.children.add(this);
    }

    @Override
    protected String getLicenseLabelValue(String labelKey) {
        // Returns null for a label absent from the JSON; labels whose JSON value was null hold an
        // empty string.
        return app.get(labelKey);
    }

    /**
     * 根据内容获取JSON映射集合
     *
     * @throws LicenseFileErrorException
     */
    private Map<String, String> getAppFromContent() throws LicenseFileErrorException {
        //执行JSON转换，拿到根部的JSONObject
        Map<String, String> app = new HashMap();
        try {
            if (StringUtils.isEmpty(this.content)) {
                throw new Exception("无法获取许可文件内容");
            }
            final JSONObject res = JSONObject.parseObject(this.content);
            for (Map.Entry<String, Object> entry: res.entrySet()) {
                final Object value = entry.getValue();
                // Nested objects and arrays are stored as their JSON text through String.valueOf,
                // so callers needing structure must parse the value again.
                app.put(entry.getKey(), Objects.isNull(value) ? "" : String.valueOf(value));
            }
        } catch (Exception e) {
            throw new LicenseFileErrorException(1000, e);
        }
        return app;
    }

    private boolean getVerifiedResult(final String data, final String sign) throws Exception {
        if (StringUtils.isEmpty(sign)) {
            throw new Exception("签名字段为空");
        }
        return this.licenseKey.getRsa4sign().verify(data, sign);
    }

    private JSONObject getDecryptedData(final String data) throws Exception {
        if (StringUtils.isEmpty(data)) {
            throw new Exception("密文为空");
        }
        // The ciphertext string is passed as its UTF-8 bytes; an empty result is treated as a
        // failed decryption.
        final byte[] decryptedData = this.licenseKey.getAes().decrypt(data.getBytes(StandardCharsets.UTF_8));
        if (decryptedData.length == 0) {
            throw new Exception("AES解密失败");
        }

        return JSONObject.parseObject(decryptedData, JSONObject.class);
    }

    private String getDecryptedRegUsers(final String regUsers) throws Exception {
        if (StringUtils.isEmpty(regUsers)) {
            return null;
        }
        // The value is Base64 text and the decoded bytes are read as GBK; empty input yields null,
        // leaving regUsers null.
        return new String(new Base64().decode(regUsers.getBytes(Charset.defaultCharset())), CHARSET_GBK);
    }

    private String getLicenseType(final String groupsJson) {
        if (StringUtils.isEmpty(groupsJson)) {
            return null;
        }

        final JSONArray groups = JSONArray.parseArray(groupsJson);
        final List<String> res = new ArrayList(groups.size());
        for (Object obj: groups) {
            final JSONObject group = (JSONObject)obj;

            final String code = (String)group.get(LABEL_SIMPLE_CODE);
            // Each group yields "code,code,count,0,0"; e.g. groups HR with count 5 and FI with
            // count 2 join to "HR,HR,5,0,0;FI,FI,2,0,0".
            res.add(String.format("%s,%s,%s,%s,%s", code, code, group.get(LABEL_COUNT), 0,0));
        }

        return String.join(";", res);
    }

    private List<ModuleLicenseInfo> getModuleDetails(final String groupsJson) {
        if (StringUtils.isEmpty(groupsJson)) {
            return null;
        }

        final JSONArray groups = JSONArray.parseArray(groupsJson);
        final List<ModuleLicenseInfo> res = new ArrayList();
        for (Object obj: groups) {
            final JSONObject group = (JSONObject)obj;

            final ModuleLicenseInfo re = new ModuleLicenseInfo();
            final String groupNumber = group.getString(LABEL_SIMPLE_CODE);
            re.setModuleName(groupNumber);
            re.setModuleAlias(groupNumber);
            re.setGroupName(group.getString(LABEL_NAME));
            // getIntValue gives 0 when count is absent.
            re.setLicenseNum(group.getIntValue(LABEL_COUNT));
            re.setBeginDate(this.getCreateDate());
            re.setEndDate(this.getExpireDate());
            re.setSubModules(getModules(group.getString(LABEL_MODULES)));

            res.add(re);
        }

        return res;
    }

    private List<Map<String, Object>> getModules(final String modules) {
        final List<Map<String, Object>> res = new ArrayList();
        if (StringUtils.isEmpty(modules)) {
            // Unlike the group helpers, empty input yields an empty list rather than null, so
            // every module entry gets a non-null subModules.
            return res;
        }

        for (Object obj: JSONArray.parseArray(modules)) {
            final JSONObject module = (JSONObject)obj;
            final Map<String, Object> re = new HashMap();
            // Only these four keys are copied; a key missing from the module maps to null.
            re.put(LABEL_ISV_CODE, module.get(LABEL_ISV_CODE));
            re.put(LABEL_PRODUCT_ID, module.get(LABEL_PRODUCT_ID));
            re.put(LABEL_NAME, module.get(LABEL_NAME));
            re.put(LABEL_SIMPLE_CODE, module.get(LABEL_SIMPLE_CODE));
            res.add(re);
        }
        return res;
    }
}
