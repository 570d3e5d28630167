/*
 * Receives preference clicks and value changes; only the change method returns a boolean.
 */
package app.preference;

import androidx.preference.Preference;

public interface PreferenceListener {
    void onPreferenceClick(Preference preference);

    boolean onPreferenceChange(Preference preference, Object newValue);
}
