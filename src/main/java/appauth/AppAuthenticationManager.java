/*
 * Checks with a remote verification service whether an app or browser may act for a relying party,
 * keeping an in-memory cache per rpId in front of that service. Constructing the manager registers
 * a listener with FacetIdsValidator that routes browser checks to checkBrowserAuthentication and
 * checks carrying asset-link URLs to checkNormalAuthentication. Both lead into
 * checkAuthentication, which validates the parameters, tries the cache and otherwise calls
 * queryRemote. queryRemote writes the verdict into the request's AppAuthenticationInfo and caches
 * it only when the service supplies a cache duration.
 */
package appauth;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.http.SimpleRequest;

import fido.facet.FacetIdsValidator;
import fido.facet.ValidateResult;

import exception.ParamException;
import exception.RequestException;

import app.util.Logger2;
import app.util2.SystemPropertiesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAuthenticationManager {

    private static final String TAG="AppAuthenticationManager";

    /**
     * volatile makes the unsynchronized first null check in getInstance see a fully constructed
     * instance.
     */
    public static volatile AppAuthenticationManager instance;

    public static AppAuthenticationManager getInstance(){
        if (instance == null) {
            synchronized (AppAuthenticationManager.class) {
                if (instance == null) {
                    instance = new AppAuthenticationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Keyed by rpId, so at most one entry exists per relying party and a newer result replaces an
     * older one.
     */
    public final Map<String, AppAuthenticationInfo> infoCache;

    public AppAuthenticationManager()  {
        this.infoCache = new HashMap<>();
        // The listener forwards each validator callback to this manager instance.
        FacetIdsValidator.getInstance().setConfig(new FacetIdsValidator.VendorValidateListener() {
            @Override
            public ValidateResult validateVendor(String serialNo, String rpId, String packageName, String fingerPrint) {
                return AppAuthenticationManager.this.checkBrowserAuthentication(serialNo, rpId, packageName, fingerPrint);
            }

            @Override
            public ValidateResult validateVendorWithFingerprints(String serialNo, String rpId,String packageName, String fingerPrint, String[] assetLinkUrlList) {
                return AppAuthenticationManager.this.checkNormalAuthentication(serialNo, rpId, packageName, fingerPrint, assetLinkUrlList);
            }
        });
    }


    // access remote server to get verify results
    public final ValidateResult queryRemote(AppAuthenticationInfo info) {
        Logger2.info(TAG, "checkAppAuthenticationInRemote>>>" + info);
        // Sent as request parameters; rpUrl is already a JSON array string, and getNamespace gives
        // "web" or "android_app" from isBrowser.
        Map<String, String> params = new HashMap<>();
        params.put("rp", info.rpId);
        params.put("assetlinkUrlList", info.rpUrl);
        params.put("namespace", info.getNamespace());
        params.put("fingerprints", info.certSha256);
        params.put("packageName", info.packageName);
        params.put("serialNo", info.serialNo);
        try {
            // A system property may point the verification at another server.
            String url = SystemPropertiesUtil.getStringProperty("fido.appauth.verify.url",
                    "https://api.account.example/pass/verify/assetlink");
            SimpleRequest.Response response = SimpleRequest.post(url, params);
            JSONObject resp = new JSONObject(response.getBodyString());
            info.setRemoteMsg(resp.optString("desc", ""));
            // Only code 0 counts as verified; a missing code defaults to -1 and so fails.
            // setValidated stamps lastUpdateTime before the cache duration is set.
            info.setValidated(resp.optInt("code", -1) == 0);
            // cache the result only when the response carries a cache duration
            if(resp.has("clientCacheDurationMills")) {
                info.setCacheTimeMillis(resp.getLong("clientCacheDurationMills"));
                infoCache.put(info.rpId, info);
            }
        } catch (RequestException | JSONException | IOException e) {
            Logger2.error(TAG, e);
            info.setRemoteMsg("app auth err:" + e.getMessage());
        }
        return info.getResult();
    }


    //同步方法，支持浏览器和非浏览器校验
    public final ValidateResult checkAuthentication(String serialNo, String rpId, String packageName,
                                               String certSha256, boolean isBrowser, String[] rpUrl) {
        ValidateResult validateResult = new ValidateResult();
        validateResult.setValid(false);
        // param
        AppAuthenticationInfo info;
        try {
            info = new AppAuthenticationInfo(serialNo, rpId, packageName, certSha256, isBrowser, rpUrl);
        } catch (ParamException e) {
            Logger2.error(TAG, e);
            validateResult.setMessage("illegal params");
            return validateResult;
        }

        // cache
        AppAuthenticationInfo cacheInfo = infoCache.get(rpId);
        Logger2.info(TAG, "checkAppAuthenticationSync>>>cacheInfo:" + cacheInfo);
        if (info.equals(cacheInfo) && cacheInfo.isCacheValid()) {
            return cacheInfo.getResult();
        }
        // A stale or mismatched entry is dropped before the remote call, so if that call fails or
        // returns no cache duration, the rpId stays uncached.
        infoCache.remove(rpId);

        // remote
        return queryRemote(info);
    }

    /**
     * 浏览器校验
     */
    public ValidateResult checkBrowserAuthentication(String serialNo, String rpId, String packageName, String certSha256) {
        // Browser checks pass no URLs; the resulting "[]" is accepted because validate only
        // requires URLs when isBrowser is false.
        ValidateResult validateResult = checkAuthentication(serialNo, rpId, packageName, certSha256, true, null);
        Logger2.info(TAG, "checkBrowserAppAuthenticationSync>>>"
                + "serialNo=" + serialNo + "  "
                + "rpId=" + rpId + "  "
                + "packageName=" + packageName + "  "
                + "certSha256=" + certSha256 + "  "
                + "isTrust=" + validateResult.isValid() + "  "
                + "remoteMsg=" + validateResult.getMessage()
        );
        return validateResult;
    }

    /**
     * 校验客户端
     */
    public ValidateResult checkNormalAuthentication(String serialNo, String rpId, String packageName,
                                                    String certSha256, String[] rpUrl) {
        // Non-browser checks need at least one asset-link URL; without one the result is invalid
        // with "illegal params" and no remote call is made.
        ValidateResult validateResult = checkAuthentication(serialNo, rpId, packageName, certSha256, false, rpUrl);
        Logger2.info(TAG, "checkNormalAppAuthenticationSync>>>"
                + "serialNo=" + serialNo + "  "
                + "rpId=" + rpId + "  "
                + "packageName=" + packageName + "  "
                + "certSha256=" + certSha256 + "  "
                + "rpUrls=" + rpUrl + "  "
                + "isTrust=" + validateResult.isValid() + "  "
                + "remoteMsg=" + validateResult.getMessage()
        );
        return validateResult;
    }
}
