/*
 * Reads a signed license held as a flat JSON object, checks its signature and copies the signed
 * payload into the inherited License fields. The constructor flattens the top-level JSON into the
 * string map app and prepares the shared key holder. readLicense then takes the license and sign
 * entries from that map and verifies the license text against one of two signing keys. Only after
 * that does it parse the text, with private helpers turning the nested productInfo and groups
 * arrays into LicenseProductInfo and ModuleLicenseInfo lists.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class LicenseKBCImpl extends License {
    private LicenseKBCKey licenseKey;
    private static final String PARAM_SIGN = "sign";
    private static final String PARAM_LICENSE = "license";
    private static final String LABEL_CODE = "code";
    private static final String LABEL_TYPE = "type";
    private static final String LABEL_SCENE_TYPE = "sceneType";

    private static final String LABEL_PRODUCT_ID = "productId";
    private static final String LABEL_PRODUCT_VERSION = "productVersion";

    private static final String LABEL_CREATE_DATE = "createDate";
    private static final String LABEL_EXPIRE_DATE = "expireDate";
    private static final String LABEL_ISS_USER = "issuer";
    private static final String LABEL_VERSION = "version";
    private static final String LABEL_INSTANCE_ID = "instanceId";
    private static final String LABEL_DEVICE_ID = "deviceId";
    private static final String LABEL_CONTROL_TYPE = "controlType";
    private static final String LABEL_DEPLOY_TYPE = "deployType";
    private static final String LABEL_BILLING_TYPE = "billingType";

    private static final String LABEL_GROUPS = "groups";
    private static final String LABEL_SIMPLE_CODE = "simpleCode";
    private static final String LABEL_NAME = "name";
    private static final String LABEL_COUNT = "count";
    private static final String LABEL_COUNT_TYPE = "countType";
    private static final String LABEL_RENT_RANGE = "rentRange";
    private static final String LABEL_BEGIN_DATE = "beginDate";
    private static final String LABEL_END_DATE = "endDate";
    private static final String LABEL_MODULES = "modules";

    private static final String LABEL_EXTRA_DATA = "extraData";
    private static final String LABEL_REG_USERS = "regUsers";
    private static final String LABEL_TAG = "tag";

    private static final String LABEL_PRODUCT_INFO = "productInfo";
    private static final String SINGLE_MODEL_CODE = "singleModel";


    private static final Log LOGGER = LogFactory.getLog(LicenseKBCImpl.class);

    /**
     * The parsed map is built only when app is still null, so a value set beforehand is kept;
     * parse failures surface as LicenseFileErrorException code 1000. Calling init on every
     * construction re-registers the keys in the shared singleton holder.
     */
    public LicenseKBCImpl(String content) throws LicenseFileErrorException {
        this.content = content;
        this.moduleDetails = new ArrayList<>();
        this.source = "KBC";
        if (Objects.isNull(app)){
            app = getAppFromContent();
        }
        this.licenseKey = LicenseKBCKey.getInstance();
        licenseKey.init(StringUtils.getEmpty());
    }

    @Override
    public void readLicense() throws Exception{
        // Verification runs on the raw license string exactly as it appears in the map, before any
        // parsing, so a payload that fails the check never reaches the fields below.
        final String data = getLicenseLabelValue(PARAM_LICENSE);
        verify(data, getLicenseLabelValue(PARAM_SIGN));

        final JSONObject info = JSONObject.parseObject(data);
        // The cast assumes productVersion is a JSON string when present; when absent, both version
        // fields become 2.0.
        final String productVersion = (String)info.getOrDefault(LABEL_PRODUCT_VERSION, "2.0");
        this.version = productVersion;
        this.productVersion = productVersion;
        this.softwareName = "kingdee eas nextcloud V1.0";
        this.productTag = softwareName;
        this.id = info.getString(LABEL_CODE);
        // A missing type maps to -1 rather than unboxing a null Integer.
        this.type = Objects.isNull(info.get(LABEL_TYPE)) ? -1 : info.getInteger(LABEL_TYPE);
        this.productInstanceID = info.getString(LABEL_INSTANCE_ID);
        this.createDate = info.getDate(LABEL_CREATE_DATE);
        this.expireDate = info.getDate(LABEL_EXPIRE_DATE);

        this.softwareCode = info.getString(LABEL_DEVICE_ID);
        this.sceneType = info.getString(LABEL_SCENE_TYPE);
        this.controlType = info.getString(LABEL_CONTROL_TYPE);
        this.deployType = info.getString(LABEL_DEPLOY_TYPE);
        this.billingType = info.getString(LABEL_BILLING_TYPE);

        JSONObject issInfo = info.getJSONObject(LABEL_ISS_USER);
        this.issuser = issInfo.getString(LABEL_NAME);
        // Source grows by the issuer's version, e.g. version 1.0 turns KBC into KBC_1.0.
        this.source += ("_" + issInfo.getString(LABEL_VERSION));

        String productInfo = info.getString(LABEL_PRODUCT_INFO);
        if (StringUtils.isNotEmpty(productInfo)) {
            this.productInfoList = getProductInfoList(productInfo);
        }

        // An empty groups entry leaves moduleDetails null, replacing the empty list set in the
        // constructor.
        String groups = info.getString(LABEL_GROUPS);
        this.moduleDetails = getModuleDetails(groups);

        JSONObject extra = info.getJSONObject(LABEL_EXTRA_DATA);
        if (Objects.nonNull(extra)) {
            this.regUsers = extra.getString(LABEL_REG_USERS);
            this.tag = extra.getString(LABEL_TAG);
        }

        // This license adds itself to the inherited children list, so code that walks children
        // sees the top-level license as one entry.
        children.add(this);
    }

    @Override
    protected String getLicenseLabelValue(String labelKey) {
        return app.get(labelKey);
    }

    /**
     * Every top-level value becomes a string: null becomes an empty string, and nested objects or
     * arrays become their JSON text, which readLicense and the helpers parse again. Empty content
     * or any parse error is rethrown as LicenseFileErrorException code 1000.
     */
    private Map<String, String> getAppFromContent() throws LicenseFileErrorException {
        Map<String, String> app = new HashMap<>();
        try {
            if (StringUtils.isEmpty(content)){
                throw new Exception("无法获取许可文件内容");
            }
            JSONObject res = JSONObject.parseObject(content);
            for (Map.Entry<String, Object> entry : res.entrySet()) {
                Object value = entry.getValue();
                app.put(entry.getKey(), Objects.isNull(value) ? "" : String.valueOf(value));
            }
            return app;
        }catch (Exception e){
            throw new LicenseFileErrorException(1000, e);
        }
    }

    private void verify(String data, String sign) throws Exception {
        if (StringUtils.isEmpty(sign)) {
            throw new Exception("签名字段为空");
        }
        // The CLOKD key is tried first, and CSZKD only when that check returns false; if CLOKD has
        // no registered algorithm, getRsa4sign throws and CSZKD is never tried.
        boolean rs = licenseKey.getRsa4sign("CLOKD").verify(data, sign);
        if (!rs) {
            rs = licenseKey.getRsa4sign("CSZKD").verify(data, sign);
        }
        if (!rs) {
            throw new Exception("KBC许可验签失败");
        }
        LOGGER.info("License KBC sign verified success!");
    }

    /**
     * Every array element must be a JSON object, as each is cast before building a
     * LicenseProductInfo.
     */
    private List<LicenseProductInfo> getProductInfoList(String productInfo){
        JSONArray infoArr = JSONArray.parseArray(productInfo);
        List<LicenseProductInfo> res = new ArrayList<>();
        for (Object o : infoArr){
            JSONObject infoJson = (JSONObject)o;
            res.add(new LicenseProductInfo(infoJson));
        }
        return res;
    }

    /**
     * Builds one ModuleLicenseInfo per group in two passes: first flattening the groups, then
     * reading each one's codes, count and validity period.
     */
    private List<ModuleLicenseInfo> getModuleDetails(String groupsJson){
        if (StringUtils.isEmpty(groupsJson)){
            return null;
        }
        JSONArray groupData = JSONArray.parseArray(groupsJson);

        JSONArray groups = new JSONArray();
        for (Object o : groupData) {
            JSONObject g = (JSONObject) o;
            String code = g.getString(LABEL_SIMPLE_CODE);
            // A group whose simpleCode matches singleModel, ignoring case, is replaced by its
            // modules. Each module receives the group's rentRange, so the second pass treats it as
            // a group of its own; the module objects are changed in place.
            if (SINGLE_MODEL_CODE.equalsIgnoreCase(code)){
                //单模块处理
                Object range = g.get(LABEL_RENT_RANGE);
                JSONArray modules = g.getJSONArray(LABEL_MODULES);
                for (Object mo : modules){
                    JSONObject module = (JSONObject)mo;
                    module.put(LABEL_RENT_RANGE, range);
                    groups.add(module);
                }
            }else{groups.add(o);}
        }

        List<ModuleLicenseInfo> res = new ArrayList<>();
        for (Object obj : groups){
            JSONObject group = (JSONObject)obj;
            ModuleLicenseInfo re = new ModuleLicenseInfo();
            String groupNumber = group.getString(LABEL_SIMPLE_CODE);
            re.setModuleName(groupNumber);
            re.setModuleAlias(groupNumber);
            re.setGroupName(group.getString(LABEL_NAME));
            re.setLicenseNum(group.getIntValue(LABEL_COUNT));

            // Begin and end start at the group's own dates, or at the current time when missing,
            // and are then widened by the rent ranges.
            Date now = new Date();
            Date beginDate = now;
            if (Objects.nonNull(group.get(LABEL_BEGIN_DATE))){
                beginDate = group.getDate(LABEL_BEGIN_DATE);
            }
            Date endDate = now;
            if (Objects.nonNull(group.get(LABEL_END_DATE))){
                endDate = group.getDate(LABEL_END_DATE);
            }

            // A rentRange array is required, and each range needs both dates. Example: with no
            // group dates, now at day 10 and one range from day 3 to day 7, begin becomes day 3
            // while end stays at day 10, since only a later end date replaces it.
            JSONArray rentRanges = group.getJSONArray(LABEL_RENT_RANGE);
            for (Object o : rentRanges){
                JSONObject rentRange = (JSONObject)o;
                re.getRentRange().add(rentRange.getInnerMap());
                Date rentBeginDate = rentRange.getDate(LABEL_BEGIN_DATE);
                if (rentBeginDate.before(beginDate)){
                    beginDate = rentBeginDate;
                }
                Date rentEndDate = rentRange.getDate(LABEL_END_DATE);
                if (rentEndDate.after(endDate)){
                    endDate = rentEndDate;
                }
            }

            re.setProductId(group.getString(LABEL_PRODUCT_ID));
            re.setCountType(group.getString(LABEL_COUNT_TYPE));
            re.setDeployType(group.getString(LABEL_DEPLOY_TYPE));
            re.setBillingType(group.getString(LABEL_BILLING_TYPE));
            re.setBeginDate(beginDate);
            re.setEndDate(endDate);
            re.setSubModules(getModules(group.getString(LABEL_MODULES)));

            res.add(re);
        }
        return res;
    }

    /**
     * Returns an empty list, not null, when the text is empty; each element is cast to a JSON
     * object and its backing map is kept.
     */
    private List<Map<String, Object>> getModules(String modules){
        List<Map<String, Object>> res = new ArrayList<>();
        if (StringUtils.isEmpty(modules)){
            return res;
        }
        for (Object obj : JSONArray.parseArray(modules)){
            JSONObject module = (JSONObject)obj;
            res.add(module.getInnerMap());
        }
        return res;
    }
}
