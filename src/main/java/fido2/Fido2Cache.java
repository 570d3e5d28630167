/*
 * Keeps a few authenticator-related values in preferences through PreferenceUtils: a JSON array of
 * key ids under "local_keyid", an address string under "ble_connected" and a string under
 * "reset_keys". The key id list is read, changed and written back as a whole. Only the two key id
 * methods are synchronized on the class, so two saves made through this class cannot interleave
 * their read and write.
 */
package fido2;

import android.content.Context;
import android.text.TextUtils;

import app.util.Logger2;
import app.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Fido2Cache {

    /**
     * Appends without checking for duplicates, so saving the same id twice stores it twice, and
     * the whole array is rewritten each time. Example: stored ["a"] plus keyId "b" gives
     * ["a","b"].
     */
    public static synchronized void saveLocalCache(Context context, String keyId) {
        Logger2.info("Fido2Cache", "saveLocalCache:" + keyId);
        List<String> keyIds = getLocalCacheKeyIds(context);
        // A null list means nothing is stored yet, so a new list is started.
        if (keyIds == null) {
            keyIds = new ArrayList<>();
        }
        keyIds.add(keyId);
        JSONArray jsonArray = new JSONArray();
        for (int i=0; i<keyIds.size(); i++) {
            jsonArray.put(keyIds.get(i));
        }
        PreferenceUtils.putString(context, "local_keyid", jsonArray.toString());
    }

    public static synchronized List<String> getLocalCacheKeyIds(Context context) {
        String cache = PreferenceUtils.getString(context, "local_keyid", null);
        Logger2.info("Fido2Cache", "getLocalCacheKeyIds:" + cache);
        // A missing entry and an empty string both return null rather than an empty list, so
        // callers must check for null.
        if (TextUtils.isEmpty(cache)) {
            return null;
        }
        List<String> keyIds = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(cache);
            for (int i=0; i<jsonArray.length(); i++) {
                keyIds.add(jsonArray.optString(i));
            }
        } catch (JSONException e) {
            Logger2.error("Fido2Cache", "getLocalCacheKeyIds json parse failed");
        }
        return keyIds;
    }

    public static void saveBleCache(Context context, String address) {
        Logger2.info("Fido2Cache", "saveBleCache:" + address);
        PreferenceUtils.putString(context, "ble_connected", address);
    }

    public static String getBleCache(Context context) {
        String address = PreferenceUtils.getString(context, "ble_connected", null);
        Logger2.info("Fido2Cache", "getBleCache:" + address);
        return address;
    }

    public static void deleteBleCache(Context context) {
        Logger2.info("Fido2Cache", "deleteBleCache");
        PreferenceUtils.remove(context, "ble_connected");
    }

    /**
     * Stores one string and replaces any earlier value. No method in this class removes it.
     */
    public static void saveResetFlagCache(Context context, String key) {
        Logger2.info("Fido2Cache", "saveResetFlagCache:" + key);
        PreferenceUtils.putString(context, "reset_keys", key);
    }

    public static String getResetFlagCache(Context context) {
        String keys = PreferenceUtils.getString(context, "reset_keys", null);
        Logger2.info("Fido2Cache", "getResetFlagCache:" + keys);
        return keys;
    }
}
