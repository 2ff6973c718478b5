/*
 * Builds locale ids as language, underscore, country, by default from the JVM's default locale.
 */
package kd.bas.tenant.utils;

import java.util.Locale;

public class CultureInfoUtils {

    public static String getLCId(Locale locale) {
        // A locale with no country still gets the underscore, so English on its own yields en_.
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static String getDefaultLCId() {
        return getLCId(GetCurrentCulture());
    }

    public static Locale GetCurrentCulture() {
        Locale locale = Locale.getDefault();
        return locale;
    }
}
