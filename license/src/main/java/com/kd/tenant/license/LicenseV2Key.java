/*
 * Shared single instance holding a signature helper and an AES helper, both built from the same
 * license source and software name.
 */
package com.kd.tenant.license;

/**
 * ICRM v2.0 许可密钥：验签公钥与AES解密密钥
 */
public class LicenseV2Key {
    private static LicenseV2Key licenseKey = new LicenseV2Key();

    private MD5WithRSAAlgorithm rsa4sign;

    private AESCryptoAlgorithmV2 aes;

    private LicenseV2Key() {

    }

    public static LicenseV2Key getInstance() {
        return licenseKey;
    }

    /**
     * Both getters return null until this runs; calling it again re-keys the one instance for
     * every holder.
     */
    void init(String licenseSource, String softwareName) {
        this.rsa4sign = new MD5WithRSAAlgorithm(licenseSource, softwareName);
        this.aes = new AESCryptoAlgorithmV2(licenseSource, softwareName);
    }

    MD5WithRSAAlgorithm getRsa4sign() {
        return rsa4sign;
    }

    AESCryptoAlgorithmV2 getAes() {
        return aes;
    }
}
