/*
 * Checks a calling browser, or as a fallback a calling app, against one trusted JSON list fetched
 * over HTTPS. The list url has a built-in default that an installed UrlConfig replaces.
 * validateBrowser and validateApp each look up their own section, "browser" or "app", in the cache
 * keyed by getSpName of the url. Only when that lookup yields nothing do they check the network,
 * fetch and parse an AppLinkConfig, and store both sections through storeConfig before matching.
 * onSuccess demands a JSON content type, and any HTTP error becomes SECURITY_ERR with no retry.
 */
package fido.facet;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArraySet;

import webauthn.ErrorCode;

import fido.client.api.ErrorException;
import fido.client.api.RequestSource;

import app.util.JsonHelper;
import app.util.Logger2;

import app.pelvemex.AppLinkConfig;
import app.pelvemex.HttpsClient;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * browser facet id校验类，获取校验给地址配置，校验当前请求发起browser的signingcert_hash是否在校验名单
 */
public class BrowserFacetValidator extends HttpsClient<String> {
    private static final String TAG = "BrowserClient";

    public BrowserFacetValidator(Context context,
                                 String appId,
                                 String spName,
                                 String fingerprint,
                                 RequestSource source) {
        super(context, appId, spName, fingerprint, source);

        // The default is replaced only when the singleton's config is a UrlConfig. Because the
        // config is read here, setConfig must be called before the validator is built for it to
        // take effect.
        url = "https://trusted-config.example/.well-known/trusted-browsers.json";

        FacetIdsValidator.FacetConfig config = FacetIdsValidator.getInstance().getConfig();
        if (config instanceof FacetIdsValidator.UrlConfig) {
            url = ((FacetIdsValidator.UrlConfig) config).getUrl();
        }
    }

    @Override
    public void configureConnection(HttpsURLConnection conn) {
        conn.setRequestProperty("Accept", "application/json");
    }

    @Override
    public void onSuccess(String url, Map<String, List<String>> headers) throws ErrorException {
        if (!TextUtils.equals("application/json", getHeader(headers, "Content-Type"))) {
            throw new ErrorException(ErrorCode.SECURITY_ERR, "Https compare the header of Content-Type error,url=" + url);
        }
    }

    @Override
    public String handleErrorResponse(String requestURL, int respCode, Map<String, List<String>> headers)
            throws ErrorException {
        throw new ErrorException(ErrorCode.SECURITY_ERR, "Https failed: respCode=" + respCode + ",url=" + requestURL);
    }

    /**
     * Stores both sections from one response, so a single fetch fills the cache for both
     * validateApp and validateBrowser. A null config or a missing section is stored as an empty
     * set rather than skipped.
     */
    public final void storeConfig(String configId, AppLinkConfig config) {
        Set<String> browsers = new ArraySet<>();
        setCache(configId, "browser", config == null || config.browser == null ? browsers : config.getBrowser());

        Set<String> apps = new ArraySet<>();
        setCache(configId, "app", config == null || config.app == null ? apps : config.getApp());
    }

    /**
     * An entry matches only when its package equals appId, its fingerprints include baseUrl, and
     * its rpIds include spName. The first full match returns true; a null list or no match gives
     * false.
     */
    public final boolean isTrustedApp(List<AppLinkConfig.AppTarget> appLinkConfig) {
        if (appLinkConfig != null) {
            for (AppLinkConfig.AppTarget app : appLinkConfig) {
                if (app == null) {
                    continue;
                }
                if (!TextUtils.equals(app.package_name, appId)) {
                    continue;
                }

                if (app.sha256_cert_fingerprints == null || !app.sha256_cert_fingerprints.contains(baseUrl)) {
                    continue;
                }

                if (app.rpIds == null || !app.rpIds.contains(spName)) {
                    continue;
                }

                Logger2.info(TAG, "isTrustedApp true");

                return true;
            }
        }

        Logger2.info(TAG, "isTrustedApp false");

        return false;
    }

    /**
     * The first non-null entry whose package equals appId decides the result. Its fingerprints are
     * searched for baseUrl, and if none is equal the method returns false without looking at later
     * entries for the same package.
     */
    public final boolean isTrustedBrowser(List<AppLinkConfig.BrowserTarget> appLinkConfig) {
        if (appLinkConfig != null) {
            for (AppLinkConfig.BrowserTarget app : appLinkConfig) {
                if (app == null) {
                    continue;
                }

                if (!TextUtils.equals(app.package_name, appId)) {
                    continue;
                }

                if (app.sha256_cert_fingerprints != null) {
                    for (String fingerprint : app.sha256_cert_fingerprints) {
                        if (TextUtils.equals(baseUrl, fingerprint)) {
                            Logger2.info(TAG, "isTrustedBrowser true");
                            return true;
                        }
                    }
                }

                Logger2.info(TAG, "isTrustedBrowser false");
                return false;
            }
        }

        Logger2.info(TAG, "isTrustedBrowser false");

        return false;
    }

    public boolean validateApp() throws ErrorException {
        Logger2.info(TAG, "validateFacetIdApp:");
        Logger2.debug(TAG, url);

        // url can be empty only when an installed UrlConfig returned an empty or null value.
        if (TextUtils.isEmpty(url)) {
            throw new ErrorException(ErrorCode.SECURITY_ERR, "vendor browser config url is empty");
        }

        String configId = getSpName(url);
        AppLinkConfig config = new AppLinkConfig();
        config.setApp(getCache(configId, "app"));
        // A non-null app section read back from the cache decides the result with no request; only
        // a null one leads to a fetch.
        if (config.app != null) {
            Logger2.info(TAG, "validateFacetIdApp from cache");

            return isTrustedApp(config.app);
        }

        Logger2.info(TAG, "request latest");

        checkNetwork();

        String msg = sendHttpsRequest(url);
        config = JsonHelper.fromJson(msg, AppLinkConfig.class);

        // storeConfig runs before the null check, so a response that parses to null still writes
        // empty sections to the cache.
        storeConfig(configId, config);

        if (config == null) {
            return false;
        }

        return isTrustedApp(config.app);
    }

    /**
     * Same cache-then-fetch flow as validateApp, but it reads and matches the browser section.
     */
    public boolean validateBrowser() throws ErrorException {
        Logger2.info(TAG, "validateFacetIdBrowser:" + url);

        if (TextUtils.isEmpty(url)) {
            throw new ErrorException(ErrorCode.SECURITY_ERR, "vendor browser config url is empty");
        }

        String configId = getSpName(url);
        AppLinkConfig config = new AppLinkConfig();
        config.setBrowser(getCache(configId, "browser"));
        if (config.browser != null) {
            Logger2.info(TAG, "validateFacetIdBrowser from cache");

            return isTrustedBrowser(config.browser);
        }

        Logger2.info(TAG, "request latest");

        checkNetwork();

        String msg = sendHttpsRequest(url);
        config = JsonHelper.fromJson(msg, AppLinkConfig.class);

        storeConfig(configId, config);

        if (config == null) {
            return false;
        }

        return isTrustedBrowser(config.browser);
    }
}
