/*
 * Parses a KBC license file whose top level is a flat JSON object of string fields. The
 * constructor loads those fields into the inherited app map and initializes the key holder with
 * the secretKey field. readLicense then checks the RSA signature of the license field,
 * Base64-decodes and AES-decrypts it, and copies the resulting JSON into the inherited license
 * fields. Group entries become ModuleLicenseInfo lists keyed by serial number, and each
 * productInfos element is parsed by a LicenseKBCV2ChildImpl that receives this object as its
 * parent. Both the signature check and the decryption try the "CLOKD" key first and fall back to
 * the "CSZKD" key.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.time.DateUtils;

/**
 * KBC V2版本解析实现
 */
public class LicenseKBCV2Impl extends License {

    /**
     * Set in the constructor. verify and getDecryptedData rely on init having already received the
     * secretKey field.
     */
    private LicenseKBCKey licenseKey;

    private static final String PARAM_SIGN = "sign";
    private static final String PARAM_LICENSE = "license";
    private static final String PARAM_SECRET_KEY = "secretKey";

    private static final String LABEL_CODE = "code"; //文件标识，许可ID
    private static final String LABEL_TYPE = "type"; //文件类型
    private static final String LABEL_SCENE_TYPE = "sceneType"; //场景版本类型
    private static final String LABEL_PRODUCT_ID = "productId"; //产品标识
    private static final String LABEL_PRODUCT_VERSION = "productVersion"; //产品版本号
    private static final String LABEL_PRODUCT_NAME = "productName"; //产品名称
    private static final String LABEL_LIC_CREATE_DATE = "licCreateDate"; //文件发布日期
    private static final String LABEL_CREATE_DATE = "createDate"; //生效期
    private static final String LABEL_EXPIRE_DATE = "expireDate"; //失效期
    private static final String LABEL_ISS_USER = "issuer"; //签发方
    private static final String LABEL_NAME = "name"; //签发方名称
    private static final String LABEL_VERSION = "version"; //签发方编码
    private static final String LABEL_DEVICE_ID = "deviceId"; //设备标识
    private static final String LABEL_SHOW_WATERMARK = "showWaterMark"; //是否显示水印

    private static final String LABEL_PRODUCT_INFO = "productInfos"; //产品信息
    private static final String LABEL_KBC10_PRODUCT_INFO = "productInfo"; //产品信息，KBC1.0版本在这个字段，1个产品多个模块
    private static final String LABEL_INSTANCE_ID = "instanceId"; //productInstanceID

    private static final String LABEL_GROUPS = "groups"; //组编码
    private static final String LABEL_GROUP_SIMPLE_CODE = "simpleCode"; //简码
    private static final String LABEL_GROUP_NAME = "name"; //名称
    private static final String LABEL_GROUP_COUNT = "count"; //计数
    private static final String LABEL_GROUP_COUNT_TYPE = "countType"; //计数类型
    private static final String LABEL_GROUP_DEPLOY_TYPE = "deployType"; //构件类型
    private static final String LABEL_GROUP_BILLING_TYPE = "billingType"; //计价方式
    private static final String LABEL_GROUP_RENT_RANGE = "rentRange"; //匹配范围
    private static final String LABEL_GROUP_BEGIN_DATE = "beginDate"; //产品生效期
    private static final String LABEL_GROUP_END_DATE = "endDate"; //产品失效期
    private static final String LABEL_GROUP_SN = "sn"; //serialNo
    private static final String LABEL_GROUP_MODULES = "modules"; //子模块

    private static final String LABEL_EXTRA_DATA = "extraData"; //扩展数据
    private static final String LABEL_REG_USERS = "regUsers"; //注册用户
    private static final String LABEL_TAG = "tag"; //税号
    private static final String LABEL_LIC_EXT_PROP = "licExtProp"; //许可自定义属性

    /** KBC1.0版本授权类型 */
    private static final int KBC_TYPE_TMP = 0; //临时许可


    /** 临时授权签名 */
    private static final String SIGN_TMP = "MCTEMPORARYLICENSE";

    /**
     * getGroupsMap replaces a group whose simpleCode equals this, compared ignoring case, with
     * that group's modules.
     */
    private static final String SINGLE_MODEL_CODE = "singleModel"; //单模块自动转换
    private static final String BILLING_TYPE_UN_LIMIT = "1"; //无限制
    private static final Log LOGGER = LogFactory.getLog(LicenseKBCV2Impl.class);

    /** 无限期 */
    private static Date unLimitDate;

    static {
        try {
            unLimitDate = DateUtils.parseDate("2099-12-31", new String[]{"yyyy-MM-dd"});
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * app must be filled before init, because the secret key is read through getLicenseLabelValue,
     * which reads app. Parsing is skipped when app is already non-null, and empty content throws.
     */
    public LicenseKBCV2Impl(String content) throws Exception {
        this.content = content;
        this.moduleDetails = new ArrayList<>();
        this.source = "KBC";
        if (Objects.isNull(app)) {
            app = getAppFromContent();
        }
        licenseKey = LicenseKBCKey.getInstance();
        licenseKey.init(this.getLicenseLabelValue(PARAM_SECRET_KEY));
    }

    @Override
    public void readLicense() throws Exception {
        //读许可数据
        String data = this.getLicenseLabelValue(PARAM_LICENSE);
        //读签名
        String sign = this.getLicenseLabelValue(PARAM_SIGN);
        //验签
        verify(data, sign);
        //解密
        JSONObject info = getDecryptedData(data);

        // A missing productVersion defaults to "2.0". When the field is present, the cast expects
        // it to be a JSON string.
        String productVersion = (String) info.getOrDefault(LABEL_PRODUCT_VERSION, "2.0");
        // A productInfo field marks the older single-product layout. Its raw text is stored in app
        // under "productInfo", and none of the fields below are set.
        if (Objects.nonNull(info.get(LABEL_KBC10_PRODUCT_INFO))) {
            this.app.put(LABEL_KBC10_PRODUCT_INFO, info.getString(LABEL_KBC10_PRODUCT_INFO));
            return;
        }

        //保存属性
        this.version = productVersion;
        this.productVersion = productVersion;
        this.softwareName = info.getString(LABEL_PRODUCT_NAME);
        this.id = info.getString(LABEL_CODE);
        // type is -1 when the field is absent, which keeps it distinct from any value the license
        // actually carries.
        this.type = Objects.isNull(info.get(LABEL_TYPE)) ? -1 : info.getInteger(LABEL_TYPE).intValue();
        this.productInstanceID = info.getString(LABEL_INSTANCE_ID);
        this.productID = info.getString(LABEL_PRODUCT_ID);
        this.licCreateDate = info.getDate(LABEL_LIC_CREATE_DATE);
        this.createDate = info.getDate(LABEL_CREATE_DATE);
        this.expireDate = info.getDate(LABEL_EXPIRE_DATE);
        this.softwareCode = info.getString(LABEL_DEVICE_ID);
        this.controlPolicy = "Register";
        this.trial = false;
        //场景版类型
        this.sceneType = info.getString(LABEL_SCENE_TYPE);
        this.industry = "Standard";

        //水印
        this.showWatermark = info.getBooleanValue(LABEL_SHOW_WATERMARK);

        //签发方
        JSONObject issInfo = info.getJSONObject(LABEL_ISS_USER);
        // The issuer object is used without a null check, so the decrypted data has to contain it.
        // The source gains the issuer version as a suffix: for version "2", "KBC" becomes "KBC_2".
        this.issuser = issInfo.getString(LABEL_NAME);
        this.source = this.source + "_" + issInfo.getString(LABEL_VERSION);

        //扩展数据
        JSONObject extra = info.getJSONObject(LABEL_EXTRA_DATA);
        if (Objects.nonNull(extra)) {
            this.regUsers = extra.getString(LABEL_REG_USERS);
            this.tag = extra.getString(LABEL_TAG);
            JSONArray propList = extra.getJSONArray(LABEL_LIC_EXT_PROP);
            if (Objects.nonNull(propList) && !propList.isEmpty()) {
                for (Object o : propList) {
                    // Each licExtProp element is cast to JSONObject, so a non-object element fails
                    // the cast instead of being skipped.
                    JSONObject prop = (JSONObject) o;
                    this.licExtProp.add(prop.getInnerMap());
                }
            }
        }

        //读取组
        String groups = info.getString(LABEL_GROUPS);
        //解析Group信息
        groupsMap = getGroupsMap(groups);

        //子产品
        String productInfo = info.getString(LABEL_PRODUCT_INFO);
        // groupsMap is already filled at this point. Without productInfos there are simply no
        // child licenses.
        if (StringUtils.isEmpty(productInfo)) {
            return;
        }

        JSONArray productInfoList = JSONArray.parseArray(productInfo);
        //为空不处理
        if (Objects.isNull(productInfoList)) {
            return;
        }

        // Each element is passed to the child as JSON text, with this license as its parent. A
        // child whose readLicense throws ends the loop and propagates the exception, and the
        // children added before it stay in the list.
        for (Object o : productInfoList) {
            License child = new LicenseKBCV2ChildImpl(o.toString(), this);
            child.readLicense();
            this.children.add(child);
        }

    }

    @Override
    protected String getLicenseLabelValue(String labelKey) {
        // Labels come only from the top-level fields parsed into app, never from the decrypted
        // data. A label that is absent yields null.
        return this.app.get(labelKey);
    }

    /**
     * 从许可文件内容解析出Map
     *
     * @return
     */
    private Map<String, String> getAppFromContent() throws Exception {
        // Every top-level value is cast to JsonString, so a number, object or array at the top
        // level fails with ClassCastException rather than being skipped.
        Map<String, String> app = new HashMap<>();
        if (StringUtils.isEmpty(content)) {
            throw new Exception("无法获取许可文件内容");
        }
        //创建 JsonReader 对象
        JsonReader reader = Json.createReader(new StringReader(content));
        //读取 JsonObject
        JsonObject res = reader.readObject();
        //遍历读取
        for (Map.Entry<String, JsonValue> entry : res.entrySet()) {
            Object value = ((JsonString) entry.getValue()).getString();
            app.put(entry.getKey(), Objects.isNull(value) ? "" : String.valueOf(value));
        }

        return app;
    }

    /**
     * 验签
     *
     * @param data 待验证数据
     * @param sign 签名
     * @throws Exception
     */
    private void verify(String data, String sign) throws Exception {
        // This runs before any key is used, so an empty sign fails with its own message.
        if (StringUtils.isEmpty(sign)) {
            throw new Exception("签名字段为空");
        }
        // A signature accepted by either key passes. The "CSZKD" check runs only when the "CLOKD"
        // check returns false, not when it throws.
        boolean rs = licenseKey.getRsa4sign("CLOKD").verify(data, sign);
        if (!rs) {//正式验不了，试试测试的
            rs = licenseKey.getRsa4sign("CSZKD").verify(data, sign);
        }
        if (!rs) {
            throw new Exception("KBC许可验签失败");
        }
        LOGGER.info("License KBC sign verified success!");
    }

    /**
     * 解密
     *
     * @param data 待解密数据
     * @return 明文
     */
    private JSONObject getDecryptedData(String data) throws Exception {
        if (StringUtils.isEmpty(data)) {
            throw new Exception("密文为空");
        }
        // The decoder expects standard Base64, and invalid input throws IllegalArgumentException
        // before any decryption is attempted.
        byte[] sourceData = Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8));
        LOGGER.info("使用PRD密钥解析");
        byte[] rs = licenseKey.getAes("CLOKD").decrypt(sourceData);
        // This code treats an empty result as a failed decryption, and only in that case tries the
        // "CSZKD" key.
        if (rs.length == 0) {//正式验不了，试试测试的
            LOGGER.info("使用UAT密钥解析");
            rs = licenseKey.getAes("CSZKD").decrypt(sourceData);
        }

        if (rs.length == 0) {
            throw new Exception("AES解密失败");
        }

        // If parsing yields null, the decrypted text is logged and an empty object is returned, so
        // readLicense sees every field as absent.
        JSONObject json = JSONObject.parseObject(rs, JSONObject.class);
        if (Objects.isNull(json)) {
            LOGGER.info(new String(rs, StandardCharsets.UTF_8));
            json = new JSONObject();
        }

        return json;
    }

    /**
     * 获取组件Map
     *
     * @param groupsJson
     * @return
     */
    private Map<String, List<ModuleLicenseInfo>> getGroupsMap(String groupsJson) {
        // Returns null rather than an empty map when there are no groups, and readLicense stores
        // that null in groupsMap unchanged.
        if (StringUtils.isEmpty(groupsJson)) {
            return null;
        }
        JSONArray groupData = JSONArray.parseArray(groupsJson);
        JSONArray groups = new JSONArray();

        //处理单模块自动转换多模块的问题
        for (Object o : groupData) {
            JSONObject g = (JSONObject) o;
            String code = g.getString(LABEL_GROUP_SIMPLE_CODE);
            // Example: a group with simpleCode "SingleModel" and two modules becomes two entries.
            // Each module receives the group's rentRange, but its name, count, sn and dates come
            // from the module itself. The put changes the module objects in place.
            if (SINGLE_MODEL_CODE.equalsIgnoreCase(code)) {
                Object range = g.get(LABEL_GROUP_RENT_RANGE);
                JSONArray modules = g.getJSONArray(LABEL_GROUP_MODULES);
                for (Object mo : modules) {
                    JSONObject module = (JSONObject) mo;
                    module.put(LABEL_GROUP_RENT_RANGE, range);
                    groups.add(module);
                }
            } else {
                groups.add(o);
            }
        }

        // Entries are grouped by sn, so two entries with the same sn end up in one list in input
        // order, and a missing sn becomes a null key.
        Map<String, List<ModuleLicenseInfo>> rs = new HashMap<>();
        for (Object obj : groups) {
            JSONObject group = (JSONObject) obj;
            String sn = group.getString(LABEL_GROUP_SN);
            ModuleLicenseInfo re = new ModuleLicenseInfo();
            String groupNumber = group.getString(LABEL_GROUP_SIMPLE_CODE);
            re.setModuleName(groupNumber);
            re.setModuleAlias(groupNumber);
            re.setGroupName(group.getString(LABEL_GROUP_NAME));
            re.setLicenseNum(group.getIntValue(LABEL_GROUP_COUNT));
            re.setCountType(group.getString(LABEL_GROUP_COUNT_TYPE));
            re.setDeployType(group.getString(LABEL_GROUP_DEPLOY_TYPE));
            re.setBillingType(group.getString(LABEL_GROUP_BILLING_TYPE));
            re.setProductId(group.getString(LABEL_PRODUCT_ID));

            //设置初始开始结束时间
            Date beginDate = this.createDate;
            // Each group's own beginDate and endDate override the license-wide createDate and
            // expireDate. Those defaults must be set before this method runs, which readLicense
            // does.
            if (Objects.nonNull(group.get(LABEL_GROUP_BEGIN_DATE))) {
                beginDate = group.getDate(LABEL_GROUP_BEGIN_DATE);
            }
            Date endDate = this.expireDate;
            if (Objects.nonNull(group.get(LABEL_GROUP_END_DATE))) {
                endDate = group.getDate(LABEL_GROUP_END_DATE);
            }

            //保存rent range，并按其扩展开始结束时间
            JSONArray rentRanges = group.getJSONArray(LABEL_GROUP_RENT_RANGE);
            // Rent ranges can only widen the window: an earlier range begin moves beginDate back,
            // and a later range end moves endDate forward. Example: a window from day 10 to day 20
            // with ranges day 5–12 and day 15–25 becomes day 5 to day 25. Every group must carry a
            // rentRange array, and every range must have both dates, because before and after are
            // called on them directly.
            for (Object o : rentRanges) {
                JSONObject rentRange = (JSONObject) o;
                re.getRentRange().add(rentRange.getInnerMap());

                Date rentBeginDate = rentRange.getDate(LABEL_GROUP_BEGIN_DATE);
                if (rentBeginDate.before(beginDate)) {
                    beginDate = rentBeginDate;
                }
                Date rentEndDate = rentRange.getDate(LABEL_GROUP_END_DATE);
                if (rentEndDate.after(endDate)) {
                    endDate = rentEndDate;
                }
            }

            re.setBeginDate(beginDate);
            re.setEndDate(endDate);

            //获取子模块
            re.setSubModules(this.getModules(group.getString(LABEL_GROUP_MODULES)));

            List<ModuleLicenseInfo> infoList = rs.get(sn);
            if (Objects.isNull(infoList)) {
                infoList = new ArrayList<>();
                rs.put(sn, infoList);
            }

            infoList.add(re);
        }

        return rs;
    }

    private List<Map<String, Object>> getModules(String modules) {
        List<Map<String, Object>> res = new ArrayList<>();
        // An empty or missing string returns a new empty list, so the setter above never receives
        // null.
        if (StringUtils.isEmpty(modules)) {
            return res;
        }

        for (Object obj : JSONArray.parseArray(modules)) {
            JSONObject module = (JSONObject) obj;
            res.add(module.getInnerMap());
        }

        return res;
    }
}
