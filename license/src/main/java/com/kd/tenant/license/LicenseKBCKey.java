/*
 * Holds, as one eagerly created instance, the RSA signature checkers and AES decryptors for two
 * fixed key names, built from key text supplied by the KBC key factory. init must run before the
 * getters, which throw when a name has no entry.
 */
package com.kd.tenant.license;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.StringUtils;

public class LicenseKBCKey {
    private static LicenseKBCKey licenseKey = new LicenseKBCKey();

    private String secretKey;

    private Map<String, AESCryptoAlgorithmKBC> aesMap = new HashMap<>();
    private Map<String, MD5WithRSAAlgorithm> rsa4signMap = new HashMap<>();

    private LicenseKBCKey(){

    }

    public static LicenseKBCKey getInstance(){return licenseKey;}

    /**
     * Entries are added only when the factory returns non-empty key text. A later init overwrites
     * the entries it rebuilds but leaves an earlier entry in place when its key is now empty.
     */
    void init(String secretKey) {
        this.secretKey = secretKey;
        setRsa4sign("CLOKD");
        setRsa4sign("CSZKD");
        setAes("CLOKD");
        setAes("CSZKD");
    }

    private void setRsa4sign(String keyName){
        String signKey = LicenseKeyHelper.getKeyFactory(LicenseType.KBC).getSign(keyName, secretKey);
        if (StringUtils.isNotEmpty(signKey)) {
            rsa4signMap.put(keyName, new MD5WithRSAAlgorithm(signKey));
        }
    }
    private void setAes(String keyName){
        String decryptKey = LicenseKeyHelper.getKeyFactory(LicenseType.KBC).getDec(keyName, secretKey);
        if (StringUtils.isNotEmpty(decryptKey)) {
            aesMap.put(keyName, new AESCryptoAlgorithmKBC(decryptKey));
        }
    }

    /**
     * Both getters throw with the same message when the name was never registered.
     */
    MD5WithRSAAlgorithm getRsa4sign(String keyName) throws Exception {
        MD5WithRSAAlgorithm rsa = rsa4signMap.get(keyName);
        if (Objects.isNull(rsa)){
            throw new Exception("该许可无法解析，请联系管理员");
        }
        return rsa;
    }

    AESCryptoAlgorithmKBC getAes(String keyName) throws Exception {
        AESCryptoAlgorithmKBC aes = aesMap.get(keyName);
        if (Objects.isNull(aes)){
            throw new Exception("该许可无法解析，请联系管理员");
        }
        return aes;
    }
}
