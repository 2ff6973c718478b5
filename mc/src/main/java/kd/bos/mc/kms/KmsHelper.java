/*
 * Static helpers that create key material through the standard Java crypto providers and decrypt
 * an RSA-encrypted scheme id. Every method catches any exception, logs it together with the ids it
 * was given, and returns null, so callers must test for null rather than catch.
 */
package kd.bos.mc.kms;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyGenerator;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.log.LoggerBuilder;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

/**
 * 密钥生成工具
 */
public class KmsHelper {

    private static final Logger LOG = LoggerBuilder.gotLogger(KmsHelper.class);

    /**
     * Length in bits passed to the RSA generator, so every generated modulus has this size.
     */
    private static final int RSA_KEY_SIZE = 2048;

    private KmsHelper() {
    }

    /**
     * 生成数据中心的RSA公私钥对，失败返回null
     */
    public static KeyPair generateEncryptKey(long dcId) {
        // dcId does not affect the key pair; it only labels the error log.
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(RSA_KEY_SIZE);
            return generator.generateKeyPair();
        } catch (Exception e) {
            LOG.error(String.format("数据中心[%s]生成公私钥失败", dcId), e);
            return null;
        }
    }

    /**
     * 用数据中心私钥解密加密方案ID，失败返回null
     */
    public static String getDecryptedSchemaId(String privateKey, String encryptedSchemaId) {
        try {
            // The private key string is parsed before decryption, so a malformed key also ends in
            // the logged null return.
            return RSAEncrypterUtil.decrypt(encryptedSchemaId, RSAEncrypterUtil.getPrivateKey(privateKey));
        } catch (Exception e) {
            LOG.error("解密加密方案ID失败", e);
            return null;
        }
    }

    /**
     * 生成AES工作密钥（Base64），失败返回null
     */
    public static String generateDataKey(long cmkId, long dcId, String schemaId, int keySize) {
        // cmkId, dcId and schemaId do not affect the generated key; they only label the error log.
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // keySize must be a size the AES provider accepts, such as 128 or 256; any other value
            // throws from init and becomes null. A 256-bit key is 32 bytes and encodes to a
            // 44-character Base64 string, and a 128-bit key to 24 characters.
            generator.init(keySize);
            return Base64.encodeBase64String(generator.generateKey().getEncoded());
        } catch (Exception e) {
            LOG.error(String.format("主密钥[%s]数据中心[%s]加密方案[%s]生成工作密钥失败", cmkId, dcId, schemaId), e);
            return null;
        }
    }
}
