/*
 * Implements CryptoAlgorithm with AES in ECB mode and ISO10126 padding, keyed by a Base64 string
 * fetched at construction from the key factory for LicenseType.ICRM using the license source and
 * software name. The two directions differ in format: encrypt returns raw cipher bytes, while
 * decrypt first Base64-decodes its input, so encrypted output must be Base64-encoded before it is
 * passed back. On failure encrypt returns null and decrypt an empty array.
 */
package com.kd.tenant.license;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * AES加密继承类
 */
public class AESCryptoAlgorithmV2 implements CryptoAlgorithm {

    // 私钥
    private String privateKey;

    private static final Log LOGGER = LogFactory.getLog(AESCryptoAlgorithmV2.class);

    AESCryptoAlgorithmV2(String licenseSource, String softwareName) {
        // The key string is fetched once here and reused by every later call.
        privateKey = LicenseKeyHelper.getKeyFactory(LicenseType.ICRM).getDec(licenseSource, softwareName);
    }

    /**
     * AES加密
     *
     * @param content 待加密内容
     * @return {@link byte[]}
     */
    public byte[] encrypt(byte[] content) {
        try {
            String instance = Utils.getCipherInstance("AES", "ECB", "ISO10126Padding");
            Cipher cipher = Cipher.getInstance(instance);
            cipher.init(Cipher.ENCRYPT_MODE, getPrivateKey());
            return cipher.doFinal(content);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return null;
    }

    /**
     * AES解密
     *
     * @param content 待解密内容
     * @return {@link byte[]}
     */
    public byte[] decrypt(byte[] content) {
        try {
            String instance = Utils.getCipherInstance("AES", "ECB", "ISO10126Padding");
            Cipher cipher = Cipher.getInstance(instance);
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
            // Input is Base64 text; commons-codec decoding yields the raw ciphertext that doFinal
            // expects.
            return cipher.doFinal(new Base64().decode(content));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return new byte[0];
    }

    private SecretKeySpec getPrivateKey() {
        // Decoded on each call; the decoded length must be 16, 24 or 32 bytes or cipher.init
        // throws, which the callers turn into null or an empty array.
        return new SecretKeySpec(Base64.decodeBase64(privateKey), "AES");
    }
}
