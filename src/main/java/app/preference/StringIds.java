/*
 * Exposes four string resource ids from R as static int constants: two setting labels and two
 * value labels.
 */
package app.preference;

public final class StringIds {
    public static final int SETTINGS_LANGUAGE = R.string.settings_language;
    public static final int SETTINGS_THEME = R.string.settings_theme;
    public static final int SETTINGS_VALUE_AUTO = R.string.settings_value_auto;
    public static final int SETTINGS_VALUE_SYSTEM = R.string.settings_value_system;
}
