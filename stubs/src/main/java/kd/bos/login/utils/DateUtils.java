// Stand-in for the host platform's kd.bos.login.utils.DateUtils: date helpers of the sign-in module.
package kd.bos.login.utils;

import java.time.Year;

public class DateUtils {

    /** The current year, e.g. "2026". */
    public static String getYear() {
        return String.valueOf(Year.now().getValue());
    }
}
