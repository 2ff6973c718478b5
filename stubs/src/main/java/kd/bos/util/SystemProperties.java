// Stand-in for the host platform's kd.bos.util.SystemProperties.
package kd.bos.util;

public class SystemProperties {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
