/*
 * Builds a user-agent string from build fields, system properties and the default locale, and
 * caches it on first use. The string is a series of space-separated tagged segments such as
 * "L/en-US".
 */
package app.util2;

import android.os.Build;
import android.util.Base64;

import java.util.Locale;

public class UserAgentUtil {

    public static volatile String userAgent;

    /**
     * Maps legacy language codes to their current form.
     */
    public static String normalizeLanguageCode(String language) {
        // For example, "iw" becomes "he"; any other code passes through unchanged.
        switch (language) {
            case "in": return "id";
            case "iw": return "he";
            case "ji": return "yi";
            default: return language;
        }
    }

    public static String buildUserAgent() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(Build.MODEL);
        // Falls back to Build.MODEL when the property is unset, giving "MODEL/MODEL".
        String deviceName = SystemPropertiesUtil.getStringProperty("ro.product.mod_device", Build.MODEL);
        stringBuilder.append("/").append(deviceName);

        // MIUI
        stringBuilder.append(" MIUI/" + Build.VERSION.INCREMENTAL);

        String codename = SystemPropertiesUtil.getStringProperty("ro.miui.ui.version.name", "unknown");
        stringBuilder.append(" E/" + codename);

        // Language
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        language = normalizeLanguageCode(language);
        stringBuilder.append(" L/").append(language).append("-").append(locale.getCountry().toUpperCase());
        // An unset region yields the literal "null", which becomes "LO/NULL" after uppercasing.
        String region = SystemPropertiesUtil.getStringProperty("ro.miui.region", "null");
        stringBuilder.append(" LO/").append(region.toUpperCase());

        // Model as known by the sales people
        String marketName = SystemPropertiesUtil.getStringProperty("ro.product.marketname", Build.MODEL);
        if (marketName.length() > 30) {
            // Keep at most the first 30 characters
            marketName = marketName.substring(0, 30);
        }
        // getBytes uses the platform default charset, and NO_WRAP keeps the Base64 text on one
        // line so it cannot break the header.
        stringBuilder.append(" MK/").append(Base64.encodeToString(marketName.getBytes(), Base64.NO_WRAP));

        // App version
        stringBuilder.append(" APPV/").append("220250317");

        return stringBuilder.toString();
    }

    public static String getUserAgent() {
        // Double-checked locking: the volatile field makes the built string visible to other
        // threads, and the second check inside the lock stops two threads from building it twice.
        if (UserAgentUtil.userAgent == null) {
            synchronized (UserAgentUtil.class) {
                if (UserAgentUtil.userAgent == null) {
                    UserAgentUtil.userAgent = buildUserAgent();
                }
            }
        }
        return UserAgentUtil.userAgent;
    }

}
