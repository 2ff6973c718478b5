/*
 * Turns PKCS#8 bytes into an RSA private key through KeyFactory; malformed bytes throw rather than
 * yield null.
 */
package kd.bas.tenant.utils;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 云之家密钥处理
 */
public class EncryptUtils {

    /**
     * 由私钥字节（PKCS#8）还原 RSA 私钥
     */
    public static Key restorePrivateKey(byte[] keyBytes) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }
}
