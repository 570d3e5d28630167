package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/** String values in the app's private preferences file "fido_preferences". */
public final class PreferenceUtils {

    private static final String FILE_NAME = "fido_preferences";

    private PreferenceUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** Stores the value; readers in this process see it at once, the disk write is async. */
    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** The stored value, or defValue when the key is absent. */
    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
