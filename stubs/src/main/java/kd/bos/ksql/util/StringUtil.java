// Stand-in for the host platform's kd.bos.ksql.util.StringUtil.
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
