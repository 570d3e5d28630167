package store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.attest.PasskeyObject;

/**
 * What the app keeps about each passkey the secure element holds: the passkey's JSON, keyed by its
 * credential id.
 */
public class KeyMetadataStore {
    private static final String PREFS = "passkey_metadata";
    private final SharedPreferences prefs;

    public KeyMetadataStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A passkey saved again replaces the earlier entry with the same credential id. */
    public void save(List<? extends PasskeyObject<?>> passkeys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (PasskeyObject<?> passkey : passkeys) {
            editor.putString(passkey.getCredentialId(), passkey.toJson());
        }
        editor.apply();
    }

    /** Removes the entries of these credential ids; null removes every entry. */
    public void removeKeys(List<String> credentialIds) {
        SharedPreferences.Editor editor = prefs.edit();
        if (credentialIds == null) {
            editor.clear();
        } else {
            for (String credentialId : credentialIds) {
                editor.remove(credentialId);
            }
        }
        editor.apply();
    }

    /** The package name saved with each of these credential ids; an id not saved maps to null. */
    public Map<String, String> getPackageNames(List<String> credentialIds) {
        Map<String, String> packageNames = new HashMap<>();
        for (String credentialId : credentialIds) {
            String json = prefs.getString(credentialId, null);
            packageNames.put(credentialId, json == null ? null : PasskeyObject.resolve(json).getPackageName());
        }
        return packageNames;
    }
}
