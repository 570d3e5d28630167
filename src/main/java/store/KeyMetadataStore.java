package store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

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
}
