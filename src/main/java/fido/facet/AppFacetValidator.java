/*
 * Decides whether a calling app is listed as a delegate of a relying party by fetching a JSON
 * relation list over HTTPS. The constructor fills url with candidate addresses from
 * buildFacetUrls. validateFacetId first checks a cached package and fingerprint pair, then
 * requests url[0]; handleErrorResponse moves on to the next candidate after a 4xx, onSuccess
 * demands a JSON content type, and parseDelegatedApps keeps only android_app targets granted
 * get_login_creds. A matching pair is cached under the key getSpName returns for url[0].
 */
package fido.facet;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.ArraySet;

import webauthn.ErrorCode;

import fido.client.api.ErrorException;
import fido.client.api.RequestSource;

import app.util.JsonHelper;
import app.util.Logger2;

import app.pelvemex.HttpsClient;
import app.pelvemex.PermissionRelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * app facet id校验类，获取校验地址配置，校验当前请求发起app的signingcert_hash是否同spname在一个校验名单
 */
public class AppFacetValidator extends HttpsClient<String[]> {
    private static final String TAG = "AppClient";

    /**
     * One entry of the asset_statements resource. Only include is read, and it becomes the sole
     * candidate url when it starts with the relying party's https host prefix.
     */
    public static class AssetStatement {
        public String include;
    }

    public AppFacetValidator(Context context,
                             String appId,
                             String spName,
                             String fingerprint,
                             RequestSource source) {
        super(context, appId, spName, fingerprint, source);

        // url must be filled before any request, because validateFacetId reads url[0] and
        // handleErrorResponse walks the same array to find the next candidate.
        url = buildFacetUrls();
    }

    @Override
    public void configureConnection(HttpsURLConnection conn) {
        conn.setRequestProperty("Accept", "application/json");
    }

    @Override
    public String handleErrorResponse(String requestUrl, int respCode, Map<String, List<String>> headers)
            throws ErrorException {
        // Only client errors move on to another candidate. A server error, any other code, a 4xx
        // on the last url, or a url not in the array falls through to SECURITY_ERR. Example: with
        // two candidates, a 404 on url[0] requests url[1]; a 404 on url[1] breaks out at i == 1
        // and throws.
        if (respCode >= 400 && respCode < 500) {
            for (int i = 0; i < url.length; i++) {
                if (TextUtils.equals(requestUrl, url[i])) {
                    if (i < url.length - 1) {
                        return sendHttpsRequest(url[i + 1]);
                    }

                    break;
                }
            }
        }

        throw new ErrorException(ErrorCode.SECURITY_ERR, "Https failed: respCode=" + respCode + ",url=" + requestUrl);
    }

    @Override
    public void onSuccess(String requestUrl, Map<String, List<String>> headers) throws ErrorException {
        // TextUtils.equals compares the whole header value, so only the exact string
        // application/json passes; a value with added parameters is rejected.
        if (!TextUtils.equals("application/json", getHeader(headers, "Content-Type"))) {
            throw new ErrorException(ErrorCode.SECURITY_ERR, "Https compare the header of Content-Type error,url="
                    + requestUrl);
        }
    }

    /**
     * Turns the response body into the list of delegated targets. A parse failure and a result
     * with no usable target both end in SECURITY_ERR, so a caller never receives an empty list.
     */
    public final List<PermissionRelation.RelationTarget> parseDelegatedApps(String content)
            throws ErrorException {
        PermissionRelation[] items = null;
        try {
            // A parse exception is logged and leaves items null, and the check below turns that
            // into an ErrorException.
            items = JsonHelper.fromJson(content, PermissionRelation[].class);
        } catch (Exception e) {
            Logger2.error(TAG, "convertResponseContent Exception", e);
        }
        if (items == null || items.length == 0) {
            throw new ErrorException(ErrorCode.SECURITY_ERR, "Https content parse is empty");
        }

        Logger2.info(TAG, "convertResponseContent size=" + items.length);

        int length = items.length;
        List<PermissionRelation.RelationTarget> targets = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            PermissionRelation item = items[i];
            final List<String> relations = item.relation;
            if (relations == null || relations.isEmpty()) {
                continue;
            }

            if (item.target == null) {
                continue;
            }

            // A target is kept only when its relations contain the get_login_creds permission and
            // its namespace is android_app. Example: from three entries, one without relations,
            // one in another namespace, and one android_app entry granting get_login_creds, only
            // the last is returned.
            if (item.relation.contains("delegate_permission/common.get_login_creds") &&
                    "android_app".equals(item.target.namespace)
            ) {
                targets.add(item.target);
            }
        }

        Logger2.info(TAG, "convertResponseContent size=" + targets.size());
        if (targets.isEmpty()) {
            throw new ErrorException(ErrorCode.SECURITY_ERR, "Https content parse mismatch");
        }

        return targets;
    }

    /**
     * Builds the ordered candidate urls. Both defaults sit under .well-known on the https host
     * formed from spName: PROVIDER requests try pelvemex.json first, and all others try
     * fido2-trusted-facets.json first. If the app named by appId declares an asset_statements
     * metadata resource, the first statement whose include starts with that host replaces both
     * defaults as a one-element array.
     */
    public final String[] buildFacetUrls() {
        String host = String.format("https://%1$s/", spName);

        final String facetUrl = host + ".well-known/fido2-trusted-facets.json";
        final String assetUrl = host + ".well-known/pelvemex.json";
        final String[] defaultUrl = requestConfig == RequestSource.PROVIDER ?
                new String[]{assetUrl, facetUrl} :
                new String[]{facetUrl, assetUrl};

        // An unknown package, a missing metadata bundle or unparsable JSON all land in the catch
        // below and yield the defaults.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(appId, PackageManager.GET_META_DATA);
            int resId = ai.metaData.getInt("asset_statements");
            // Bundle.getInt returns 0 when the key is absent, so 0 means the app declares no
            // statements resource.
            if (resId == 0) {
                return defaultUrl;
            }

            Resources resources = pm.getResourcesForApplication(appId);
            String statements = resources.getString(resId);
            Logger2.info(TAG, "generateUrl metaData:" + statements);
            AssetStatement[] items = JsonHelper.fromJson(statements, AssetStatement[].class);

            if (items == null || items.length == 0) {
                return defaultUrl;
            }

            String itemPrefix = host;
            for (AssetStatement item : items) {
                // Statements that point at another host are skipped, so metadata can only redirect
                // to a file on the same host.
                if (item.include == null || !item.include.startsWith(itemPrefix)) {
                    continue;
                }

                Logger2.info(TAG, "generateUrl use metaData");

                return new String[]{item.include};
            }
        } catch (Exception e) {
            Logger2.error(TAG, "generateUrl Exception", e);
        }

        return defaultUrl;
    }

    /**
     * Trusted only when the set holds both the app id and the fingerprint as members; a null or
     * empty set is false. Example: {pkgA, fpA} with appId pkgA and fingerprint fpA is true, while
     * fpB for the same package is false.
     */
    public final boolean isTrusted(Set<String> facetIds, String appId, String fingerprint) {
        if (facetIds == null || facetIds.isEmpty()) {
            Logger2.warn(TAG, "isTrusted facets is null,return");

            return false;
        }

        Logger2.info(TAG, "isTrusted:" + Arrays.toString(facetIds.toArray()));

        return facetIds.contains(appId) && facetIds.contains(fingerprint);
    }

    public boolean validateFacetId() throws ErrorException {
        Logger2.info(TAG, "validateFacetId:");
        Logger2.debug(TAG, Arrays.toString(url));

        String requestUrl = url[0];
        String configId = getSpName(requestUrl);
        // A cached pair avoids the network. A cached pair that does not match the caller falls
        // through to a fresh request instead of failing.
        Set<String> facetIds = getCache(configId, "target");
        if (facetIds != null && !facetIds.isEmpty()) {
            // baseUrl is the value compared against the fingerprint side of the pair, both here
            // and in the loop below.
            if (isTrusted(facetIds, appId, baseUrl)) {
                Logger2.info(TAG, "facetId is trusted from cache");

                return true;
            }
        }

        Logger2.info(TAG, "request latest");

        // The network is checked only after the cache has failed, so a cached hit works offline.
        checkNetwork();

        // Only url[0] is requested directly; later candidates are reached only through
        // handleErrorResponse.
        String msg = sendHttpsRequest(requestUrl);
        List<PermissionRelation.RelationTarget> delegatedApps = parseDelegatedApps(msg);

        for (PermissionRelation.RelationTarget relationTarget : delegatedApps) {
            // Targets with no package name or no fingerprints cannot form a pair and are skipped.
            if (TextUtils.isEmpty(relationTarget.package_name)) {
                continue;
            }

            if (relationTarget.sha256_cert_fingerprints == null || relationTarget.sha256_cert_fingerprints.isEmpty()) {
                continue;
            }

            // Each fingerprint is tested as a pair with its own target's package, so both must
            // come from the same entry. On a match the pair replaces the cached set, so the cache
            // never pairs one app's package with another app's fingerprint, and true is returned.
            for (String fingerprint : relationTarget.sha256_cert_fingerprints) {
                Set<String> target = new ArraySet<>();
                target.add(relationTarget.package_name);
                target.add(fingerprint);

                if (isTrusted(target, appId, baseUrl)) {
                    setCache(configId, "target", target);

                    return true;
                }
            }
        }

        // No target matched. Returning false, rather than throwing, lets the caller reject without
        // trying the compat path.
        Logger2.severe(TAG, "validateFacetId failed");

        return false;
    }
}
