// Stand-in for the host platform's kd.bos.login.utils.StringUtils: only the members the plug-ins call.
package kd.bos.login.utils;

public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
