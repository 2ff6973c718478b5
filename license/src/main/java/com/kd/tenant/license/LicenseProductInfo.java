/*
 * Keeps the top-level fields of a parsed JSON object as a map, and uses that map's text as its own
 * string form.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * KBC许可的产品信息
 */
public class LicenseProductInfo {

    private final Map<String, Object> info;

    public LicenseProductInfo(JSONObject json) {
        // getInnerMap is the JSONObject's own backing map, so later changes to the object also
        // show here.
        this.info = json.getInnerMap();
    }

    @Override
    public String toString() {
        return String.valueOf(info);
    }
}
