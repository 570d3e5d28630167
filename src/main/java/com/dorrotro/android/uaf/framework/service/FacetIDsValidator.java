/*
 * Decides whether a calling app or web origin may act for a given AppID, and returns the caller's
 * facet ID when it may. validateCaller builds that ID in one of two ways: from the SHA-1 of the
 * caller's signing certificate, or from an HTTPS origin with its path and default port removed.
 * When the ID does not match the AppID directly, updateFacetIDsList downloads the AppID's
 * trusted-facets JSON, filters it through validateFacets against a public-suffix-derived domain,
 * and stores the result in a SharedPreferences file named after the AppID. isFacetIdInList then
 * checks that file. Separately, the isAppTrust methods check a calling package against a
 * "whiteList" whose entries are decrypted from RSA- and 3DES-protected coupon strings.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garletra.android.framework.service.Fido;
import com.dorrotro.android.utils.Logger;
import com.garletra.android.utils.Charsets;
import com.garletra.android.utils.HttpClient;
import com.garletra.uaf.ver0100.types.DisallowedDevices;
import com.garletra.uaf.ver0100.types.TrustedFacets;
import com.garletra.uaf.ver0100.types.UafError;
import com.garletra.uaf.ver0100.types.UafException;
import com.garletra.uaf.ver0100.types.Version;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * FacetIDsValidator provide facetID validation capability
 */

public class FacetIDsValidator {
    /**
     * validateCaller accepts an HTTPS origin only when the calling package both requests this
     * permission in its manifest and has been granted it.
     */
    private static final String ACT_AS_WEB_BROWSER_PERMISSION = "org.fidoalliance.uaf.permissions.ACT_AS_WEB_BROWSER";
    /**
     * Preference key for the cache expiry in epoch milliseconds. A missing value reads as 0, so
     * the cache always counts as expired under CheckDefaultPeriod.
     */
    private static final String EXPIRE_TIME = "expireTime"; //$NON-NLS-N$
    /**
     * On a 3xx reply, this response header must have exactly the value "true" before the Location
     * target is followed.
     */
    private static final String FIDO_APPID_REDIRECT_AUTHORIZED = "FIDO-AppID-Redirect-Authorized"; //$NON-NLS-N$
    /**
     * Preference key for the accepted facet IDs, stored as one comma-joined string such as "a,b,".
     */
    private static final String IDS_LIST = "ids"; //$NON-NLS-N$
    private static final String LIST_SPLITER = ","; //$NON-NLS-N$
    /**
     * Recursion limit for updateFacetIDsList. The call that reached depth 5 stops instead of
     * following another redirect, so at most five redirects are followed.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Loaded lazily by getLeastSpecific on first use, then shared by every instance of this class.
     */
    private static Set<String> mPublicSuffixes;
    /**
     * Sent as the Accept header. A 200 reply is parsed only when its Content-Type contains this
     * string.
     */
    private static final String MIME_Content_Type = "application/fido.trusted-apps+json"; //$NON-NLS-N$
    public static String TAG = "FacetIDsValidator";

    /**
     * Points at the "gmrzList" file that holds the "whiteList" entry. Each isAppTrust call
     * reassigns it, using Fido's context when a Fido instance exists.
     */
    private SharedPreferences listPreferences;
    private String mAppID;
    /**
     * Per-AppID cache file opened by validateCaller. It stays null until that method runs, and
     * isFacetIdInList, updateFacetIDsList and isAppTrust(Activity) all depend on it being set.
     */
    private SharedPreferences mPreferences;
    private Context mContext;
    /**
     * Base64 X.509-encoded RSA public key. getTrustApp passes it to decryptByPublicKey to recover
     * the 3DES key text from each coupon.
     */
    public String pub_key = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAI2KhVu3nphxn1CgInuWoIAp3nJcYtDfKq9vSpv6k4w8B2lP/WCqAVC8RBPbjtRBJbR96ocBXWQ3sLuAD2lRFMMCAwEAAQ==";


    /**
     * Enum of update strategy for getFacetID
     */
    public enum CacheUpdateStrategy {
        /**
         * Normal update strategy.
         * <p>
         * Will use cache data if cache is not expired. Otherwise will send request to retrieve TrustedFacets.
         */
        CheckDefaultPeriod,
        /**
         * Force update strategy.
         * <p>
         * Will always request to retrieve TrustedFacets.
         */
        ForceUpdate
    }

    /**
     * Client Trust helper class
     */
    public class ClientTrust {
        public DisallowedDevices[] disallowedDevices;
        public TrustedFacets[] trustedFacets;
    }

    /**
     * Trust applications list helper class
     */
    public class TrustedApps {
        /**
         * Gson fills this from the "trustedFacets" array of the downloaded JSON.
         * updateFacetIDsList walks each entry's version and ids.
         */
        public TrustedFacets[] trustedFacets;
    }

    /**
     * Construct method
     *
     * @param appID   AppID used for retrieve TrustedFacets list.
     * @param context General application context.
     */
    public FacetIDsValidator(String appID, Context context) {
        // Only stores the two values. No preference file is opened yet, so validateCaller must run
        // before any method that reads mPreferences.
        mContext = context;
        mAppID = appID;
    }


    /**
     * Check if calling activity has spacified permission
     *
     * @param activity   The calling activity
     * @param permission The string name of permission
     * @return boolean values that show if calling activity has spacified permission
     */
    private static boolean checkCallingActivityPermission(Context context, Activity activity, String permission) {
        // Returns true only for a non-null activity whose calling package lists the permission and
        // also holds it at runtime. A missing package, or one with no requested permissions,
        // yields false.
        PackageManager packageManager = context.getPackageManager();

        if (null == activity) return false;

        // Activity.getCallingPackage names a caller only when the activity was started for a
        // result.
        String packageName = activity.getCallingPackage();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;

            if (requestedPermissions == null) return false;

            for (int i = 0; i < requestedPermissions.length; i++) {
                // String.matches treats permission as a regular expression, so the whole requested
                // name must match the pattern. checkPermission then confirms the grant.
                if (requestedPermissions[i].matches(permission)
                        && packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        } catch (NameNotFoundException e) {
            Logger.e(TAG, "Failed to get requestedPermissions for " + packageName);
        }

        return false;
    }

    /**
     * Derives a 24-byte DESede key from the key text and decrypts Base64 ciphertext in ECB mode
     * with PKCS5 padding. The plaintext is returned as a String in the platform charset.
     */
    private String decrypt3DES(String input, String keyText) {
        try {
            byte[] key = keyText.getBytes();
            int j = 0;
            byte[] raw = new byte[24];
            // Fits the key text to exactly 24 bytes. A 16-byte key fills raw[0..15] and leaves
            // raw[16..23] zero. A 30-byte key is cut to its first 24 bytes.
            for (int i = 0; i < 24; ++i) {
                if (j >= key.length) {
                    raw[i] = 0;
                } else {
                    raw[i] = key[j];
                }
                ++j;
            }
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            String decrypted = new String(cipher.doFinal(Base64.decode(input, Base64.NO_PADDING)));
            return decrypted;
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure becomes an IllegalArgumentException, including a wrong key, bad padding
            // or malformed Base64. getTrustApp catches it and returns null.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Decrypts RSA/ECB/PKCS1 ciphertext with a public key given as Base64 X.509 bytes. The input
     * is processed in 128-byte blocks and the plaintext pieces are joined in order.
     */
    private byte[] decryptByPublicKey(byte[] data, String publicString)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
// decode public key
        byte[] keyBytes = Base64.decode(publicString, Base64.NO_PADDING);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
// decrypt
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pubKey);
        int inputLen = data.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;
// Decrypt data in sections.
        while (inputLen - offSet > 0) {
            // Each doFinal gets at most 128 bytes. For 300 input bytes the blocks are 0–127,
            // 128–255 and 256–299, the last holding 44 bytes.
            if (inputLen - offSet > 128) {
                cache = cipher.doFinal(data, offSet, 128);
            } else {
                cache = cipher.doFinal(data, offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            // The offset is recomputed from the block count, so it always lands on a multiple of
            // 128.
            offSet = i * 128;
        }
        byte[] decryptedData = out.toByteArray();
        out.close();
        return decryptedData;
    }

    /**
     * Convert HTTP Date time to milliseconds since the epoch
     *
     * @param httpDate String of HTTP time
     * @return long value of the time in milliseconds, or one minute from now if it cannot be parsed
     */
    private static long getExpires(String httpDate) {
        // Parses RFC 1123-style dates such as "Sun, 06 Nov 1994 08:49:37 GMT", using the default
        // locale for day and month names.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

        try {
            Date date = formatter.parse(httpDate);
            return date.getTime();
        } catch (ParseException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        // When the date cannot be parsed, the result is one minute after the current time.
        return (new Date().getTime() + 60 * 1000);
    }

    /**
     * Find the first suffix of the AppID host, starting with the whole host and dropping
     * one leading label at a time, that is in the public suffix list.
     *
     * @param appId AppID URL
     * @return The matching suffix with the label before it, or null if none matches or the host is itself a public suffix
     * @throws IOException If the public suffix list cannot be read
     */
    private String getLeastSpecific(String appId) throws IOException {
        // The set is loaded once from the raw resource. An IOException here reaches the caller,
        // and updateFacetIDsList logs it as a retrieval failure.
        if (mPublicSuffixes == null) {
            mPublicSuffixes = loadPSL();
        }
        String host = new URL(appId).getHost();
        String result = null;
        String parent = null;

        int index = -1;

        // Trace for host "a.example.co.uk": it first tests the whole host, then "example.co.uk",
        // then "co.uk". If "co.uk" is in the set, the previous candidate "example.co.uk" is
        // returned. A match on the first pass returns null because parent is still null.
        do {
            index++;
            parent = index == 0 ? null : host;
            // index is the dot position in the current host plus one, so each pass strips exactly
            // one leading label. indexOf is then taken on the shortened host.
            host = host.substring(index);
            if (mPublicSuffixes.contains(host)) {
                result = parent;
                break;
            }
            index = host.indexOf('.');
        } while (index != -1);

        return result;
    }

    /**
     * Names the per-AppID preference file with the lowercase hex SHA-1 of the AppID's UTF-8 bytes.
     * That gives 40 characters, so each AppID gets its own cache.
     */
    private String getPreferenceFileName() {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(mAppID.getBytes(Charsets.utf8Charset), 0, mAppID.length());
            byte[] result = sha1.digest();

            StringBuilder id = new StringBuilder();
            for (byte b : result) {
                int hn = (b >>> 4) & 0x0f;
                int ln = b & 0x0f;

                int i = 0;
                // The loop body runs twice per byte, first on the high nibble and then on the low
                // one. A byte 0x3f therefore appends "3" then "f".
                do {
                    if ((hn >= 0) && (hn <= 9)) {
                        id.append((char) (hn + '0'));
                    } else {
                        id.append((char) (hn - 10 + 'a'));
                    }
                    hn = ln;
                } while (i++ <= 0);

            }

            Logger.i(TAG, "Preferences file name for " + mAppID + " is :" + id.toString());
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns null if SHA-1 is unavailable. validateCaller would then pass that null as
            // the preference file name.
            Logger.e(TAG, "", e); //$NON-NLS-N$
        }
        return null;
    }

    /**
     * Decodes a coupon shaped like "x:y:RSA*DES". The first part is Base64 RSA ciphertext holding
     * the 3DES key text. The second part is 3DES ciphertext holding the trusted package data,
     * which is returned.
     */
    private String getTrustApp(String kcoupon) {
        // For "p:q:AAA*BBB" the list is ["AAA","BBB"]. A coupon with fewer than three
        // colon-separated fields throws here, before the try block.
        String[] list = kcoupon.split(":")[2].split("\\*");
        String required_kNew4;
        try {

            byte[] required_kNew4_finalCiper = decryptByPublicKey(Base64.decode(list[0], Base64.NO_PADDING), pub_key);
            required_kNew4 = new String(required_kNew4_finalCiper);
            String required_K8_finalCiper = list[1];
            return decrypt3DES(required_K8_finalCiper, required_kNew4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any decryption failure in either stage is printed and turns into a null result.
        return null;
    }

    /**
     * Check if App ID is in cached FacetIDs list
     *
     * @param id ID to check
     * @return boolean result
     */
    private boolean isFacetIdInList(String id) {
        // Reads the list saved by updateFacetIDsList. A missing or empty list means no facet is
        // accepted.
        String list = mPreferences.getString(IDS_LIST, null);
        if (null == list || list.length() == 0) {
            Logger.i(TAG, "IDS list is empty");
            return false;
        }

        String[] ids = list.split(LIST_SPLITER);
        for (String s : ids) {
            if (id.equalsIgnoreCase(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Detect if URL uses HTTPS protocol
     *
     * @param url String to detect
     * @return boolean value of detection result
     */
    private static boolean isHTTPS(String url) {
        try {
            // Any parse failure, including an unknown protocol or a null input, gives false rather
            // than an exception.
            return "https".equals(new URL(url).getProtocol());
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Load Public Suffix List
     *
     * @return Set contains Public Suffix List
     * @throws IOException
     */
    private Set<String> loadPSL() throws IOException {
        Set<String> set = new HashSet<String>();
        BufferedReader pslReader = null;
        try {
            // read public suffix list from raw source
            int id = mContext.getResources().getIdentifier("psl", "raw", mContext.getPackageName());
            InputStream is = mContext.getResources().openRawResource(id);
            pslReader = new BufferedReader(new InputStreamReader(is, Charsets.utf8Charset));

            String line = "";

            while ((line = pslReader.readLine()) != null) {
                // Each line is added as-is, with no trimming or filtering of blank or comment
                // lines.
                set.add(line);
            }
        } finally {
            if (null != pslReader) {
                pslReader.close();
            }
        }

        return set;
    }

    /**
     * Resolve facet id form string by deleting the path and defult port
     *
     * @param refUrl The url need to be resolved
     * @return The resolved facet id, or null if the url cannot be parsed
     */
    private static String resolveFacetID(String refUrl) {
        try {
            URI url = new URI(refUrl);

            String path = url.getRawPath();
            if (path.length() > 0) {
                // The path is searched only after the "//" that follows the scheme, so a path-like
                // text inside the scheme part is not matched.
                refUrl = refUrl.substring(0, refUrl.indexOf(path, refUrl.indexOf("//") + 2));
            }

            if (url.getPort() != -1) {
                int port = url.getPort();
                String protocol = url.getScheme();
                if (protocol.equalsIgnoreCase("https") && port == 443) {
                    refUrl = refUrl.split(":443")[0];
                }
            }

            // Each resolved facet ends with a single "/", which is needed for the equality check
            // in validateCaller.
            if (!refUrl.endsWith("/")) {
                refUrl += '/';
            }
        } catch (URISyntaxException e) {
            Logger.e(TAG, e.getMessage(), e);
            return null;
        }
        return refUrl;
    }


    /**
     * Check if there is a need to retrieve a TrustedFacets list accrding to strategy and current time.
     * Send HTTP request to target URL if previous step result allows and retrieves cuttent TrustedFacets list .
     *
     * @param strategy Strategy to choose if need to retrieve TrustedFacets list
     * @param appID    AppID used for retrieve TrustedFacets list.
     */
    private void updateFacetIDsList(CacheUpdateStrategy strategy, String appID, Version version, int redirects) {
        // Fetches the trusted-facets document at appID and stores the accepted IDs in
        // mPreferences. Authorized HTTPS redirects are followed by recursion, passing redirects +
        // 1 each time.
        boolean needToUpdate = false;

        // Set when an authorized redirect is followed; the list is then not stored here
        boolean redirectHandled = false;
        SharedPreferences.Editor editor;

        // ForceUpdate always fetches. CheckDefaultPeriod fetches only after the stored expiry time
        // has passed.
        if (strategy == CacheUpdateStrategy.ForceUpdate) {
            needToUpdate = true;
        } else if (strategy == CacheUpdateStrategy.CheckDefaultPeriod) {
            long currentInTime = new Date().getTime();
            long expirationTime = mPreferences.getLong(EXPIRE_TIME, 0);
            if (currentInTime > expirationTime) {
                needToUpdate = true;
            }
        }

        if (!needToUpdate) {
            Logger.i(TAG, "TrustedFacets list is up to date.");
            return;
        }

        Log.i(TAG, "Need to update TrustedFacets list");

        String appIDtoRequest = appID;

        Log.i(TAG, "Send request to " + appIDtoRequest);

        StringBuilder ids = new StringBuilder("");

        try {
            HttpClient client = new HttpClient(appIDtoRequest, HttpClient.HttpMethod.GET);

            // Only TLS 1.2 and 1.1 are offered for the connection.
            client.setAllowedSSLProtocols(new String[]{"TLSv1.2", "TLSv1.1"});
            client.setFollowRedirects(false); // Explicitly disallow redirections, because we need to do some FIDO-specific processing
            client.addHeader("Accept", MIME_Content_Type);

            client.sendRequest();

            int statusCode = client.getStatusCode();

            if (statusCode >= 300 && statusCode < 400) {
                Logger.i(TAG, "Conditional: (statusCode >= 300 && statusCode < 400)");
                // It's a redirect. Process it in FIDO-specific way:
                String redirectAuthorized = client.getHeader(FIDO_APPID_REDIRECT_AUTHORIZED, 0);
                // The header value must match "true" exactly. Values such as "TRUE" or "true " are
                // rejected without storing anything.
                if (null == redirectAuthorized || !redirectAuthorized.matches("true")) {
                    Logger.e(TAG, "Missing or incomplete FIDO-AppID-Redirect-Authorized header");//$NON-NLS-N$
                    return;
                }

                String redirect = client.getHeader("Location", 0);//$NON-NLS-N$

                // The redirect target must itself be HTTPS.
                if (null == redirect || !FacetIDsValidator.isHTTPS(redirect)) {
                    Logger.e(TAG, "Missing or incomplete FIDO-AppID-Redirect-Authorized header");//$NON-NLS-N$
                    return;
                }

                // Set before the depth check, so when the limit is hit nothing is stored at this
                // level either.
                redirectHandled = true;
                if (redirects >= MAX_REDIRECTS) {
                    Logger.e(TAG, "Failed to get FacetIDs list - too much redirections!");//$NON-NLS-N$
                    return;
                }

                // The nested call does its own fetch and storing. This call's finally block skips
                // storing so that it cannot overwrite the nested result with an empty list.
                updateFacetIDsList(strategy, redirect, version, redirects + 1);
            } else if (statusCode == 200) {
                Logger.i(TAG, "Conditional: (statusCode == 200)");
                String contentType = client.getHeader("Content-Type", 0);//$NON-NLS-N$
                if (null == contentType) {
                    Logger.e(TAG, "Missing or incomplete content type(contentType) header");//$NON-NLS-N$
                    return;
                }

                if (!contentType.contains(MIME_Content_Type)) {
                    // Returning early still runs the finally block, so the stored list is replaced
                    // with an empty one.
                    return;
                }
                Logger.i(TAG, "Conditional: " + MIME_Content_Type);
                // The "\A" delimiter makes next() return the whole response body as one token.
                Scanner s = new Scanner(client.getResponse()).useDelimiter("\\A");
                String jsonResponse = s.hasNext() ? s.next() : null;
                s.close();

                if (null != jsonResponse && jsonResponse.length() > 0) {
                    Logger.i(TAG, "Conditional: jsonResponse != null && jsonResponse.length() > 0");
                    Gson gson = new Gson();

                    TrustedApps trustedApps = gson.fromJson(jsonResponse, TrustedApps.class);

                    // The domain used for filtering always comes from the original AppID, even
                    // when the document was reached through a redirect.
                    String leastSpecific = getLeastSpecific(mAppID);
                    for (TrustedFacets entry : trustedApps.trustedFacets) {
                        // Only entries whose version passes checkVersion against the requested
                        // version contribute IDs.
                        if (entry.version.checkVersion(version)) {
                            for (String id : entry.ids) {
                                if (validateFacets(id, leastSpecific)) {
                                    // Every accepted ID is followed by a comma, so two IDs are
                                    // stored as "id1,id2,".
                                    ids.append(id);
                                    ids.append(LIST_SPLITER);
                                }
                            }
                        }
                    }

                    String expires = client.getHeader("Expires", 0);//$NON-NLS-N$
                    if (null != expires) {
                        getExpires(expires);

                    }
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "Failed to retrieve TrustedFacets list", e);//$NON-NLS-N$
        } catch (JsonParseException e) {
            Logger.e(TAG, "Failed at parsing TrustedFacets JSON", e);//$NON-NLS-N$
        } finally {
            // Runs for a 200 reply, any other status, early returns and caught exceptions alike.
            // Each of these stores whatever IDs were collected, often none, unless a redirect was
            // taken.
            if (!redirectHandled) {
                editor = mPreferences.edit();
                editor.putString(IDS_LIST, ids.toString());
                editor.putLong(EXPIRE_TIME, 0);// clear the date to force update in next time.
                editor.commit();
            }
        }
    }

    /**
     * Reports whether the calling package appears in the stored whiteList. It returns false until
     * validateCaller has set mPreferences, and also when there is no activity or no list.
     */
    public boolean isAppTrust(Activity activity) {
        if (Fido.Instance() != null) {
            listPreferences = Fido.Instance().getSharedPreferences("gmrzList", Context.MODE_PRIVATE);
        } else {
            listPreferences = mContext.getSharedPreferences("gmrzList", Context.MODE_PRIVATE);
        }

        if (null == mPreferences) {
            return false;
        }

        if (activity == null) return false;

        String packageName = activity.getCallingPackage();
        String whiteList = listPreferences.getString("whiteList", null);
        if (null == whiteList || whiteList.length() == 0) {
            return false;
        }

        boolean impliesMatch = false;
        String[] ids = whiteList.split(LIST_SPLITER);
        for (String s : ids) {

            // An entry matches when it contains the calling package name anywhere as a substring.
            if (s.contains(packageName)) {
                impliesMatch = true;
                break;
            }
        }
        return impliesMatch;
    }

    /**
     * Checks the calling package against the stored whiteList first. If the list is empty or has
     * no match, it decrypts every coupon in the params JSON array, adds new entries and saves the
     * merged list.
     */
    public boolean isAppTrust(Activity activity, String params) {
        StringBuilder whiteList = new StringBuilder("");
        if (Fido.Instance() != null) {
            listPreferences = Fido.Instance().getSharedPreferences("gmrzList", Context.MODE_PRIVATE);
        } else {
            listPreferences = mContext.getSharedPreferences("gmrzList", Context.MODE_PRIVATE);
        }

        if (null == listPreferences) {
            return false;
        }

        if (activity == null) return false;

        String packageName = activity.getCallingPackage();
        String whiteList_s = listPreferences.getString("whiteList", null);
        boolean impliesMatch = false;
        boolean isListed = false;

        // isListed and impliesMatch together decide whether the coupons must be processed.
        if (null != whiteList_s && whiteList_s.length() != 0) {
            isListed = true;
            whiteList.append(whiteList_s);
            String[] ids = whiteList_s.split(LIST_SPLITER);
            for (String s : ids) {

                if (s.contains(packageName)) {
                    impliesMatch = true;
                    break;
                }
            }
        }
        if (!isListed || !impliesMatch) {
            try {
                JSONArray json_array_whiteappslist = new JSONArray(params);
                for (int whitelist_count = 0; whitelist_count < json_array_whiteappslist.length(); whitelist_count++) {
                    // Each array element is a coupon for getTrustApp. The decrypted text is turned
                    // into an entry of the form "android:apk-key-trust:<text>".
                    String packageName_asn = getTrustApp(json_array_whiteappslist.getString(whitelist_count));
                    String builder = "android:apk-key-trust:" + packageName_asn;
                    if (packageName_asn.contains(packageName)) {
                        impliesMatch = true;
                    }
                    // Prevents an entry from being appended twice across calls. The check is a
                    // substring test against the whole accumulated list.
                    if (!whiteList.toString().contains(builder)) {
                        whiteList.append(builder);
                        whiteList.append(LIST_SPLITER);
                    }

                }
                // The merged list is saved even when no coupon matched the caller, so later calls
                // can match it from the cache.
                SharedPreferences.Editor editor = listPreferences.edit();
                editor.putString("whiteList", whiteList.toString());
                editor.commit();

            } catch (JSONException e) {
                e.printStackTrace();
                Logger.e(TAG, "Failed to retrieve JSONException list", e);//$NON-NLS-N$
                // A params value that is not a JSON array makes the check fail, and the list is
                // not saved.
                return false;
            }
        }
        return impliesMatch;
    }

    /**
     * Determine the FacetID of a calling application from the SHA-1 hash of its signing certificate.
     *
     * @param uid The unique id of calling application
     * @return The resolved facet id
     */
    public String resolveFacetID(int uid, Activity act) {
        // Determine the signing key
        PackageManager pm = mContext.getPackageManager();


        String packageName;

        // With an activity, the facet belongs to its calling package. Otherwise the first package
        // registered for uid is used, and a uid with no packages yields null.
        if (act != null)
            packageName = act.getCallingPackage();
        else {
            String[] packages = pm.getPackagesForUid(uid);
            if (null == packages) {
                return null;
            }

            try {
                packageName = pm.getPackageInfo(packages[0], 0).packageName;
            } catch (NameNotFoundException e) {
                Logger.e(TAG, "Failed to get packageName");
                return null;
            }
        }
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            if (signatures.length > 0) {
                // Only the first signature is used
                Signature signature = signatures[0];

                // Only the first signature is hashed, so only apps whose first signing certificate
                // is identical get the same facet ID.
                MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                sha1.update(signature.toByteArray());

                // A 20-byte SHA-1 digest becomes 27 Base64 characters without padding. The value
                // is standard Base64 despite the variable name.
                String hexDigest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP | Base64.NO_PADDING);

                return "android:apk-key-hash:" + hexDigest;
            }
        } catch (NameNotFoundException | NoSuchAlgorithmException e) {
            return null;
        }

        return null;
    }

    /**
     * Resolve the facet id of calling application, then check if calling application is authorized for the appID given.
     *
     * @param uid    The unique id of calling application
     * @param origin The origin value of this operation
     * @return The resolved facet id
     * @throws UafException
     */
    public String validateCaller(int requestType, int uid, Activity act, String origin, Version version) throws UafException {
        // The facet ID comes from the app signature when origin is empty, or from the origin URL
        // otherwise. It is accepted if the AppID is empty, equals a non-HTTPS facet, or shares the
        // origin's host. Failing those, the downloaded trusted list must contain it, and any other
        // outcome throws UNTRUSTED_FACET_ID.
        String facetID;
        Log.d("orgin :   ", "" + origin);
        if (TextUtils.isEmpty(origin)) {
            Log.d("resolveFacetID  ", "true");
            facetID = resolveFacetID(uid, act);
            Log.d("resolveFacetID  ", "true"+facetID);
        } else {
            if (!isHTTPS(origin)) {
                throw new UafException(UafError.Error.UNTRUSTED_FACET_ID, "Origin is not HTTPS.");
            }

            // A web origin is accepted only from a caller holding the browser permission, and a
            // caller without it fails here with UNKNOWN.
            if (!checkCallingActivityPermission(mContext, act, ACT_AS_WEB_BROWSER_PERMISSION)) {
                throw new UafException(UafError.Error.UNKNOWN, "ACT_AS_WEB_BROWSER permission denied");
            }

            facetID = resolveFacetID(origin);
            Log.d("resolveFacetID  ", "" + facetID);
        }

        if (null == facetID) {
            throw new UafException(UafError.Error.UNTRUSTED_FACET_ID, "Failed to retrieve facetID");
        }

        // Opens the per-AppID cache, preferring Fido's context when a Fido instance exists. From
        // here on, isFacetIdInList and updateFacetIDsList can read mPreferences.
        if (Fido.Instance() != null) {
            mPreferences = Fido.Instance().getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
        } else
            mPreferences = mContext.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
        if (null == mAppID || mAppID.length() == 0 || (!isHTTPS(mAppID) && facetID.equals(mAppID))) {
            return facetID;
        }

        if (!isHTTPS(mAppID)) {
            throw new UafException(UafError.Error.UNTRUSTED_FACET_ID, "AppID is not HTTPS.");
        }

        if (!TextUtils.isEmpty(origin)) {
            try {
                // Only web origins can be accepted by host match. The comparison ignores case, so
                // "Example.com" equals "example.com".
                int comp = new URL(mAppID).getHost().compareToIgnoreCase(new URL(facetID).getHost());
                if (comp == 0) {
                    return facetID;
                }
            } catch (MalformedURLException e) {
                throw new UafException(UafError.Error.UNTRUSTED_FACET_ID, "AppID is not valid URL");
            }
        }

        // The strategies run in declaration order: a cache-respecting pass, then a forced
        // download, with the list checked after each one.
        CacheUpdateStrategy[] strategies = CacheUpdateStrategy.values();

        for (CacheUpdateStrategy s : strategies) {
            updateFacetIDsList(s, mAppID, version, 0);
            if (isFacetIdInList(facetID)) {
                Logger.i(TAG, "Accepted.");
                return facetID;
            }
        }
        throw new UafException(UafError.Error.UNTRUSTED_FACET_ID, "Failed to retrieve facetID");
    }

    /**
     * Validate if a URL is authorized for the appID
     *
     * @param id            URL to validate
     * @param leastSpecific The preporcessed appID
     * @return boolean value of validation result
     */
    public boolean validateFacets(String id, String leastSpecific) {
        // Facets of the form "android:apk-key..." are accepted without any domain check.
        if (id.startsWith("android:apk-key")) {
            return true;
        }

        if (!isHTTPS(id)) {
            return false;
        }

        // Without a derived domain, no HTTPS facet can be accepted.
        if (null == leastSpecific) {
            return false;
        } else {
            try {
                URL url = new URL(id);
                if (url.getHost().equals(leastSpecific) || url.getHost().endsWith("." + leastSpecific)) {
                    return true;
                }
            } catch (MalformedURLException e) {
            }
        }

        return false;
    }
}
