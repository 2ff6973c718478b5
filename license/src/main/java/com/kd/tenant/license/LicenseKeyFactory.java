/*
 * Holds dec and sign key tables, per environment, for one LicenseType, and looks up a key string
 * by name. The PRD table is used when the source is "CLOKD", and the SIT table for any other
 * source. A name with no entry falls back to the type's default name, and a missing environment
 * table gives an empty string.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.StringUtils;

/**
 * KeyFactory
 */
class LicenseKeyFactory {

    private LicenseType licenseType;

    private Map<String, JSONObject> dec = new HashMap<>();

    private Map<String, JSONObject> sign = new HashMap<>();

    private static final String ENCRYPT_KEY_DEFAULT = "kingdee eas nextcloud V1.0";

    LicenseKeyFactory(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    void setDec(String envType, JSONObject dec) {
        this.dec.put(envType, dec);
    }

    void setSign(String envType, JSONObject sign) {
        this.sign.put(envType, sign);
    }

    String getDec() {
        return getDec(getDefaultEncryptKey());
    }

    String getDec(String encryptKey) {
        //获取Dec
        return this.getString(this.dec, "CLOKD", encryptKey);
    }

    String getDec(String licenseSource, String encryptKey) {
        //获取Dec
        return this.getString(this.dec, licenseSource, encryptKey);
    }

    String getSign(String encryptKey) {
        //获取Sign
        return this.getString(this.sign, "CLOKD", encryptKey);
    }

    String getSign(String licenseSource, String encryptKey) {
        //获取Sign
        return this.getString(this.sign, licenseSource, encryptKey);
    }

    /**
     * Example: getDec("CSZKD", k) reads the SIT table. If k has no value there, the default name
     * is looked up instead, which is StringUtils.getEmpty() for KBC and ENCRYPT_KEY_DEFAULT for
     * every other type.
     */
    private String getString(Map<String, JSONObject> dict, String ls, String encryptKey) {
        String envType = getEnvType(ls);
        //获取对应环境的配置
        JSONObject src4Env = dict.get(envType);
        if (Objects.isNull(src4Env)) {
            return StringUtils.getEmpty();
        }

        String sign = src4Env.getString(encryptKey);
        if (StringUtils.isEmpty(sign)) {
            sign = src4Env.getString(getDefaultEncryptKey());
        }
        return sign;
    }

    private static String getEnvType(String licenseSource) {
        return licenseSource.equals("CLOKD") ? LicenseKeyHelper.DIR_PRD : LicenseKeyHelper.DIR_SIT;
    }

    private String getDefaultEncryptKey() {
        return LicenseType.KBC == this.licenseType ? StringUtils.getEmpty() : ENCRYPT_KEY_DEFAULT;
    }
}
