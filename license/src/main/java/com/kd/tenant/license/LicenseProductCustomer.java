/*
 * Customer part of a KBC V2 sub-product, parsed from its JSON text into the shared product info
 * map.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

/**
 * KBC V2子产品的客户信息
 */
public class LicenseProductCustomer extends LicenseProductInfo {

    public LicenseProductCustomer(String json) {
        super(JSONObject.parseObject(json));
    }
}
