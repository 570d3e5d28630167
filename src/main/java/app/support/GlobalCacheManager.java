package app.support;

import app.attest.CredentialInfo;

import app.util.Logger2;

import tee.communicator.TeeCommunicator;

import webauthn2.CredentialDescriptor;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Transient in-memory cache.
 *
 * Supports:
 * - Authenticator info cache (key: the requested byte)
 * - Last saved credentials cache
 *
 * Storage:
 * - authenticator info: ConcurrentHashMap<String, byte[]>
 * - credentials: CachedCredentials object
 */
public final class GlobalCacheManager {

    private static final String TAG = "GlobalCacheManager";

    private GlobalCacheManager() {
    }

    private static final class InstanceHolder {
        private static final GlobalCacheManager INSTANCE =
                new GlobalCacheManager();
    }

    public static GlobalCacheManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** Credentials saved for one RP id */
    private static class CachedCredentials {
        String name;
        List<CredentialInfo> credentialList;
    }

    // authenticator info cache, key: requested byte
    private final Map<String, byte[]> authInfoCache = new ConcurrentHashMap<>();
    // credentials cache
    private volatile CachedCredentials credentials;

    public void clearCredentials() {
        Logger2.info(TAG, "clearCredentials");
        credentials = null;
    }

    /**
     * Synchronized so two callers missing the same key wait for one another instead of both
     * querying the TEE at once.
     */
    public synchronized byte[] getAuthenticatorInfo(byte sub) {
        // Key is two upper-case hex digits plus a colon, e.g. sub 0x0A gives "0A:". A negative
        // byte formats unsigned, so 0xFF gives "FF:".
        String key = String.format("%02X:", sub);
        byte[] res = authInfoCache.get(key);
        if (res != null) {
            Logger2.info(TAG, "getAuthenticatorInfo from cached");
            return res;
        }

        res = TeeCommunicator.fromBytesWithFlag(new byte[]{sub, 4}, true).execute();
        // Only successful responses (status byte 0) are cached
        if (res != null && res.length > 1 && res[0] == 0) {
            Logger2.info(TAG, "getAuthenticatorInfo save cache");
            authInfoCache.put(key, res);
        }
        // The cached array itself is returned, so writing into it changes what later callers get.
        return res;
    }

    /**
     * Get cached credentials by RP id and allow list
     *
     * @param rpId RP id
     * @param allowList allow list
     * @return cached credentials or null
     */
    public List<CredentialInfo> getCredentials(String rpId, List<CredentialDescriptor> allowList) {
        Logger2.info(TAG, "getCredentials");
        // Only a single-entry allow list can hit the cache. Empty or multi-entry lists always
        // miss.
        CachedCredentials credentials = this.credentials;
        if (credentials == null || allowList == null || allowList.size() != 1) {
            Logger2.error(TAG, "getCredentials failed");
            return null;
        }

        byte[] credentialId = allowList.get(0).id;
        if (!TextUtils.equals(rpId, credentials.name)) {
            return null;
        }

        for (int i = 0; i < credentials.credentialList.size(); ++i) {
            if (Arrays.equals(credentialId, credentials.credentialList.get(i).credential)) {
                Logger2.info(TAG, "Cached credentials exist");
                // Returns a fresh one-element list holding just the matching entry.
                List<CredentialInfo> res = new ArrayList<>();
                res.add(credentials.credentialList.get(i));
                return res;
            }
        }
        return null;
    }

    /**
     * Save credentials to cache
     *
     * @param rpId RP id
     * @param credentialList credentials
     */
    public void saveCredentials(String rpId, List<CredentialInfo> credentialList) {
        Logger2.info(TAG, "saveCredentials");
        if (TextUtils.isEmpty(rpId) || credentialList == null || credentialList.isEmpty()) {
            Logger2.error(TAG, "saveCredentials failed");
            return;
        }
        CachedCredentials cache = new CachedCredentials();
        cache.name = rpId;
        cache.credentialList = credentialList;
        // Publishing the fully built object through the volatile field replaces any earlier RP.
        // Only one RP is cached at a time, and the list is kept by reference.
        credentials = cache;
    }

}
