/*
 * Implements CryptoAlgorithm with AES under a key string that the kbc.key JVM system property can
 * override, taking the constructor argument otherwise. Encryption is handed to SymmetricAlgorithm,
 * while decryption decodes the key from Base64 itself, runs AES in ECB mode with ISO10126 padding,
 * and returns the plaintext when it parses to a non-null JSON object. Failures are logged and give
 * an empty array rather than null.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * AES加密继承类
 */
public class AESCryptoAlgorithmKBC implements CryptoAlgorithm {

    private static final Log LOGGER = LogFactory.getLog(AESCryptoAlgorithmKBC.class);

    /*** key优先从jvm参数中获取  */
    private static final String SYSTEM_KEY = "kbc.key";

    private static final AlgorithmType KEY_ALGORITHM = AlgorithmType.AES;

    // 私钥
    private String privateKey;

    AESCryptoAlgorithmKBC(String privateKey) {
        // System.getProperty returns the argument when kbc.key is unset, so a JVM flag takes
        // precedence over any key the caller passes.
        this.privateKey = System.getProperty(SYSTEM_KEY, privateKey);
    }

    /**
     * 对称加密
     *
     * @param content 待加密内容
     * @return {@link byte[]}
     */
    public byte[] encrypt(byte[] content) {
        // Starts as an empty array so a failed encryption returns zero bytes rather than null.
        byte[] rs = new byte[0];

        try {
            // AES加密
            rs = SymmetricAlgorithm.encrypt(content, privateKey, KEY_ALGORITHM);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return rs;
    }

    /**
     * AES解密
     *
     * @param content 待解密内容
     * @return {@link byte[]}
     */
    public byte[] decrypt(byte[] content) {
        byte[] rs = new byte[0];
        try {
            String algorithm = Utils.getCipherInstance("AES", "ECB", "ISO10126Padding");
            Cipher cipher = Cipher.getInstance(algorithm);
            // The key string must be Base64 whose decoded length is a valid AES key size (16, 24
            // or 32 bytes); otherwise init throws while rs is still the empty array, and that is
            // returned.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(privateKey), "AES"));
            rs = cipher.doFinal(content);
            // 校验解密的合法性
            JSONObject json = JSONObject.parseObject(rs, JSONObject.class);
            // A plaintext that parses to null is treated as a failed decryption and replaced by an
            // empty array below.
            if (!Objects.isNull(json)) {
                return rs;
            }
            rs = new byte[0];
        } catch (Exception e) {
            // Only the message is logged, at info level; the caller learns of the failure from the
            // returned array.
            LOGGER.info("Decrypted error info:" + e.getMessage());
        }
        return rs;
    }
}
