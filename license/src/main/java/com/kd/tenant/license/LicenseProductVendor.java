/*
 * Vendor part of a KBC V2 sub-product, parsed from its JSON text into the shared product info map.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

/**
 * KBC V2子产品的厂商信息
 */
public class LicenseProductVendor extends LicenseProductInfo {

    public LicenseProductVendor(String json) {
        super(JSONObject.parseObject(json));
    }
}
