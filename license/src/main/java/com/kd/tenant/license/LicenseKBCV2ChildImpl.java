/*
 * Builds a child license from one JSON entry of a parent license, taking identity fields from its
 * own content and dates, issuer and flags from the parent. readLicense looks up this child's
 * modules in the parent's groupsMap by serial number, falling back to the old serial number. It
 * then widens the inherited validity period to cover those modules. The parent's fields, groupsMap
 * included, must be set before readLicense runs, since they are read directly.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.StringUtils;

public class LicenseKBCV2ChildImpl extends License {
    private static final String LABEL_SN = "sn";
    private static final String LABEL_OLD_SN = "oldSn";
    private static final String LABEL_PRODUCT_TAG = "tag";
    private static final String LABEL_OLD_PRODUCT_TAG = "oldTag";
    private static final String LABEL_INSTANCE_ID = "instanceId";
    private static final String LABEL_CONTROL_TYPE = "controlType";
    private static final String LABEL_ID = "id";
    private static final String LABEL_NAME = "name";
    private static final String LABEL_VERSION = "version";
    private static final String LABEL_VENDOR = "vendor";
    private static final String LABEL_CUSTOMER = "customer";

    /**
     * Source is copied from the parent here, so a suffix the parent adds later in its own
     * readLicense is not seen; the flattened map is built only when app is still null.
     */
    public LicenseKBCV2ChildImpl(String content, License parent) throws LicenseFileErrorException {
        this.content = content;
        this.parent = parent;
        this.source = parent.source;
        if (Objects.isNull(app)){
            app = getAppFromContent();
        }
    }

    @Override
    public void readLicense() {
        // The same version entry feeds version, which defaults to 2.0, and productVersion below,
        // which stays null when absent.
        this.version = (String)app.getOrDefault(LABEL_VERSION,"2.0");
        this.id = app.get(LABEL_SN);

        this.type = parent.type;
        this.productInstanceID = app.get(LABEL_INSTANCE_ID);
        this.createDate = parent.createDate;
        this.expireDate = parent.expireDate;
        this.softwareCode = parent.softwareCode;

        this.industry = parent.industry;
        this.trial = parent.trial;
        this.issuser = parent.issuser;

        this.controlType = app.get(LABEL_CONTROL_TYPE);

        this.productID = app.get(LABEL_ID);
        this.softwareName = app.get(LABEL_NAME);
        this.productVersion = app.get(LABEL_VERSION);
        // The default applies only when tag is absent; a tag holding JSON null was flattened to an
        // empty string and stays empty.
        this.productTag = app.getOrDefault(LABEL_PRODUCT_TAG, this.productID);
        this.oldProductTag = app.get(LABEL_OLD_PRODUCT_TAG);
        this.oldSn = app.get(LABEL_OLD_SN);
        this.sceneType = parent.sceneType;
        this.showWatermark = parent.showWatermark;

        String vendorData = app.get(LABEL_VENDOR);
        if (StringUtils.isNotEmpty(vendorData)) {
            this.vendor = new LicenseProductVendor(vendorData);
        }

        String customerData = app.get(LABEL_CUSTOMER);
        if (StringUtils.isNotEmpty(customerData)) {
            this.customer = new LicenseProductCustomer(customerData);
        }
        Map<String, List<ModuleLicenseInfo>> groupsMap = parent.groupsMap;
        // Lookup order is sn, then oldSn, then an empty list, so a child without groups gets no
        // modules instead of null.
        this.moduleDetails = groupsMap.get(id);
        if (Objects.isNull(moduleDetails)){
            this.moduleDetails = groupsMap.getOrDefault(oldSn, new ArrayList<>());
        }
        // widen the validity period to cover all module dates
        for (Object o : moduleDetails) {
            ModuleLicenseInfo info = (ModuleLicenseInfo)o;
            Date beginDate = info.getBeginDate();
            // Example: parent dates days 5 to 20 with modules spanning days 3 to 15 and days 8 to
            // 25 give this child days 3 to 25; the parent keeps its own dates, since only this
            // object's fields are reassigned.
            if (beginDate.before(createDate)){
                this.createDate = beginDate;
            }
            Date endDate = info.getEndDate();
            if (endDate.after(expireDate)){
                this.expireDate = endDate;
            }
        }

        this.regUsers = parent.regUsers;
        this.tag = parent.tag;
        this.licExtProp = parent.licExtProp;
    }
    @Override
    protected String getLicenseLabelValue(String labelKey) {
        return app.get(labelKey);
    }

    /**
     * Same flattening as LicenseKBCImpl: null values become empty strings, nested JSON becomes
     * text, and any failure becomes LicenseFileErrorException code 1000.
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
}
