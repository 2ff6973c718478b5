/*
 * Turns licence ciphertext text into plaintext. The text loses its last 16 characters when hash
 * checking is on and is then cut into fixed-length pieces. Each piece is validated and turned into
 * cipher bytes, decrypted with the shared LicenseKey and decoded as UTF-8, and the results are
 * joined in order. A format problem surfaces as LicenseFileErrorException code 1000, with the
 * caller's label in the message.
 */
package com.kd.tenant.license;

import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * 证书相关解密方法
 *
 */
public class LicenseUtil {

    /**
     * A single LicenseKey instance, obtained when the class loads and shared by decrypt and hash.
     */
    private static final LicenseKey LICENSE_KEY = LicenseKey.getInstance();

    public static String decrypt(String label, String dest, boolean isValidate) throws LicenseFileErrorException {
        // The three-argument form always strips the hash suffix.
        return decrypt(label, dest, isValidate, true);
    }

    public static String decrypt(String label, String dest, boolean isValidate, boolean isCheckHash) throws LicenseFileErrorException {

        // A null input gives an empty string and never reaches the key.
        if (dest == null) {
            return "";
        }

        // 检查密文
        List<byte[]> list;
        list = getCheckedEnrypted(label, dest, isValidate, isCheckHash);

        // 解密密文
        StringBuilder plaintext = new StringBuilder();
        //解密时指定UTF8字符编码，防止多字节字符被当成单字节解码
        CharsetDecoder cd = StandardCharsets.UTF_8.newDecoder();
        for (byte[] value : list) {
            byte[] decryptedData = LICENSE_KEY.getCa().decrypt(value);
            // A piece that decrypts to no bytes adds nothing to the plaintext.
            if (decryptedData.length == 0) {
                continue;
            }
            char[] ca = new char[decryptedData.length];
            try {
                ca = cd.decode(ByteBuffer.wrap(decryptedData)).toString().toCharArray();
            } catch (Exception e) {
            }
            plaintext.append(Arrays.copyOf(ca, ca.length));
        }

        return plaintext.toString();
    }

    private static List<byte[]> getCheckedEnrypted(String label, String pStr, boolean isValidate,
                                                   boolean isCheckHash) throws LicenseFileErrorException {
        String str;
        if (isCheckHash) {
            str = checkHash(label, pStr, isValidate);
        } else {
            str = pStr;
        }
        // Example with 12000 characters: n = 2 and m = 1064, giving pieces of 5468, 5468 and 1064
        // characters.
        int split = 5468;
        int n = str.length() / split;
        int m = str.length() % split;
        List<byte[]> list = new ArrayList<>(n);
        String part;
        for (int i = 0; i < n; i++) {
            part = str.substring(0, split);
            // str moves past a piece only when more text follows it. When the length is an exact
            // multiple, m is 0, str still holds the last piece, and nothing extra is added after
            // the loop.
            if (i != n - 1 || m > 0) {
                str = str.substring(split);
            }
            list.add(checkLength(label, part));
        }
        if (m > 0) {
            list.add(checkLength(label, str));
        }
        return list;
    }

    private static byte[] checkLength(String label, String pStr) throws LicenseFileErrorException {
        int len = pStr.length();
        // Each piece ends in four decimal digits that give the cipher length. The rest goes
        // through Utils.hexStr2Str and is then Base64-decoded. A piece ending in "0256" needs at
        // least 256 decoded bytes and passes the multiple-of-128 test; one ending in "0200" fails
        // that test.
        String enryptedPart = pStr.substring(0, len - 4);
        String enryptedSize = pStr.substring(len - 4);
        byte[] encryptedData;
        int cipherLen;
        try {
            cipherLen = Integer.parseInt(enryptedSize);
            enryptedPart = Utils.hexStr2Str(enryptedPart);
            encryptedData = Base64.getDecoder().decode(enryptedPart);
            if (!(cipherLen % 128 == 0)) {
                throw new LicenseFileErrorException(1000, label);
            }
            if (!(encryptedData.length >= cipherLen)) {
                throw new LicenseFileErrorException(1000, label);
            }
        } catch (Exception e) {
            throw new LicenseFileErrorException(1000, label, e);
        }

        // The result is Utils.arrayCopyOf applied to the decoded bytes and the cipher length.
        return Utils.arrayCopyOf(encryptedData, cipherLen);
    }

    private static String checkHash(String label, String pStr, boolean isValidate)
            throws LicenseFileErrorException {
        //检查长度并去掉末尾16位hash
        int len = pStr.length();
        // Example: a 20-character input keeps its first 4 characters; an input of 16 or fewer
        // characters is rejected with 1000.
        if (len <= 16) {
            throw new LicenseFileErrorException(1000, label);
        }

        return pStr.substring(0, len - 16);
    }

    /**
     * Delegates to Utils.hash with a value taken from the shared LicenseKey.
     */
    public static String hash(String source) {
        return Utils.hash(LICENSE_KEY.getHa(), source);
    }
}
