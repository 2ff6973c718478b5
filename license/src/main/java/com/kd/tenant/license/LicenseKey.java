/*
 * Holds one eagerly created instance with an MD5 hash algorithm and an RSA algorithm. The RSA
 * algorithm stays null until init receives a non-empty name; its public key is the REG factory's
 * "dec" value from the "CLOKD" set.
 */
package com.kd.tenant.license;

import kd.bos.util.StringUtils;

public class LicenseKey {

    private static LicenseKey licenseKey;

    static {
        licenseKey = new LicenseKey();
    }

    private CryptoAlgorithm ca;

    private HashAlgorithm ha;

    private LicenseKey() {
        this.ca = null;
        this.ha = new MD5HashAlgorithm();
    }

    public static LicenseKey getInstance() {
        return licenseKey;
    }

    void init(String softwareName) {
        // An empty name leaves any earlier algorithm unchanged.
        if (StringUtils.isEmpty(softwareName)) {
            return;
        }
        this.ca = new RSACryptoAlgorithm(getPubKey(softwareName));
    }

    private String getPubKey(String softwareName) {
        LicenseKeyFactory factory = LicenseKeyHelper.getKeyFactory(LicenseType.REG);
        return factory.getDec(softwareName);
    }

    CryptoAlgorithm getCa() {
        return ca;
    }

    HashAlgorithm getHa() {
        return ha;
    }
}
