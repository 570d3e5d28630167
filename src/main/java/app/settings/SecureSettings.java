/*
 * Thin wrapper over Settings.Secure.getInt, which throws SettingNotFoundException when the key is
 * missing or not an integer.
 */
package app.settings;

import android.content.ContentResolver;
import android.provider.Settings;

public class SecureSettings {
    public static int getSecureInt(ContentResolver secureResolver, String key)
            throws Settings.SettingNotFoundException {
        return Settings.Secure.getInt(secureResolver, key);
    }
}
