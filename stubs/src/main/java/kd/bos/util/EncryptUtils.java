// Stand-in for the host platform's kd.bos.util.EncryptUtils: RSA with the given key, Base64 out.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.interfaces.RSAKey;
import java.util.Base64;

import javax.crypto.Cipher;

public class EncryptUtils {

    /** Encrypts the UTF-8 bytes of plain with key (RSA/PKCS#1, block by block) and encodes the result in Base64. */
    public static String encryptWithEncodeBase64UTF8(String plain, Key key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int block = ((RSAKey) key).getModulus().bitLength() / 8 - 11;
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += block) {
            out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
