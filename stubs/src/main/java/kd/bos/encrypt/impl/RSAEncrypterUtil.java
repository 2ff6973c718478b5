// Stand-in for the host platform's kd.bos.encrypt.impl.RSAEncrypterUtil: RSA through java.security.
package kd.bos.encrypt.impl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSAEncrypterUtil {

    private static final String ALGORITHM = "RSA";

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /** Base64 of an X.509 public key. */
    public static PublicKey getPublicKey(String key) throws Exception {
        byte[] encoded = Base64.getMimeDecoder().decode(key.trim());
        return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
    }

    /** Base64 of a PKCS#8 private key. */
    public static PrivateKey getPrivateKey(String key) throws Exception {
        byte[] encoded = Base64.getMimeDecoder().decode(key.trim());
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /** UTF-8 text encrypted block by block with either key of a pair; the result is Base64. */
    public static String encrypt(String data, Key key) throws Exception {
        int blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8 - 11;
        return Base64.getEncoder().encodeToString(doFinal(Cipher.ENCRYPT_MODE, key,
                data.getBytes(StandardCharsets.UTF_8), blockSize));
    }

    /** Base64 made by {@link #encrypt} with the other key of the pair, back to the text. */
    public static String decrypt(String data, Key key) throws Exception {
        int blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        return new String(doFinal(Cipher.DECRYPT_MODE, key,
                Base64.getMimeDecoder().decode(data.trim()), blockSize), StandardCharsets.UTF_8);
    }

    private static byte[] doFinal(int mode, Key key, byte[] input, int blockSize) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < input.length; i += blockSize) {
            out.write(cipher.doFinal(input, i, Math.min(blockSize, input.length - i)));
        }
        return out.toByteArray();
    }
}
