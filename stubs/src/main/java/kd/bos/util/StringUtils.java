// Stand-in for the host platform's kd.bos.util.StringUtils: only the members the plug-ins call.
package kd.bos.util;

import java.util.concurrent.ThreadLocalRandom;

public class StringUtils {

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNumeric(String str) {
        return org.apache.commons.lang3.StringUtils.isNumeric(str);
    }

    public static String removeEnd(String str, String remove) {
        return org.apache.commons.lang3.StringUtils.removeEnd(str, remove);
    }

    public static String randomNumber(int length) {
        StringBuilder sb = new StringBuilder(length);
        sb.append(ThreadLocalRandom.current().nextInt(1, 10));
        while (sb.length() < length) {
            sb.append(ThreadLocalRandom.current().nextInt(10));
        }
        return sb.toString();
    }
}
