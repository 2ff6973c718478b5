/*
 * Static helpers for license parsing: cipher transformation strings, Base64 and hex decoding,
 * array slicing, hex digests and date parsing with fixed patterns.
 */
package com.kd.tenant.license;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.time.DateUtils;

/**
 * 许可解析公共方法
 */
class Utils {

    private static final Log LOGGER = LogFactory.getLog(Utils.class);

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private Utils() {
    }

    static String getCipherInstance(String algorithm) {
        return algorithm;
    }

    /**
     * Joins the parts into the slash form the JCE expects, e.g. AES, CBC, PKCS5Padding gives
     * AES/CBC/PKCS5Padding.
     */
    static String getCipherInstance(String algorithm, String mode, String padding) {
        return algorithm + "/" + mode + "/" + padding;
    }

    /**
     * Base64字符解码，内容不完整时抛出CEStreamExhausted
     */
    static byte[] decode(String str) throws CEStreamExhausted {
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet;
            // bad padding raises IllegalArgumentException, reported as CEStreamExhausted.
            return Base64.getMimeDecoder().decode(str);
        } catch (IllegalArgumentException e) {
            throw new CEStreamExhausted();
        }
    }

    /**
     * 十六进制字符串还原为字符串
     */
    static String hexStr2Str(String hexStr) {
        // Two hex digits make one byte, so 6 chars give 3 bytes and an odd trailing char is
        // dropped; a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        // ISO-8859-1 maps each byte to the char of the same value, so no byte is altered.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    static byte[] arrayCopyOf(byte[] original, int newLength) {
        return Arrays.copyOf(original, newLength);
    }

    static byte[] arrayCopyOfRange(byte[] original, int from, int to) {
        return Arrays.copyOfRange(original, from, to);
    }

    /**
     * 摘要的十六进制串，算法不可用时返回空串
     */
    static String hash(HashAlgorithm ha, String source) {
        try {
            return Hex.encodeHexString(ha.hash(source.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return "";
    }

    static Date parseDate(String str) throws ParseException {
        // Input is trimmed, then the full date-time pattern is tried before the date-only one; a
        // null string throws at trim.
        return DateUtils.parseDate(str.trim(), DATE_PATTERNS);
    }

    static Date addDate(Date date, int days) {
        return DateUtils.addDays(date, days);
    }
}
