/*
 * Reads details of an installed package through PackageManager: its display label, and two SHA-256
 * digests of its first signing certificate, one as a Base64 facet ID and one as a colon-separated
 * hex fingerprint. Failures become null for the label and an ErrorException with SECURITY_ERR for
 * both digests.
 */
package app.fido;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import app.util.Logger2;

import fido.client.api.ErrorException;

import webauthn.ErrorCode;

import java.security.MessageDigest;

public class FidoUtil {

    private static final String TAG = "FidoUtil";

    public static String getAppName(Context context, String packageName) {
        String name = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            name = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            // Any failure, such as a package that is not installed, is logged and yields null
            // instead of an exception.
            Logger2.error(TAG, "getAppName Exception", e);
        }

        return name;
    }

    /**
     * Returns the facet ID of the given package.
     *
     * @return facet ID
     */
    public static String getFacetId(Context context, String packageName) throws ErrorException {
        String facetID = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            facetID = computeFacetId(packageInfo.signatures);
        } catch (Exception e) {
            // Every failure, including a missing package or the empty-signature exception from
            // computeFacetId, is rethrown as SECURITY_ERR with the cause's text appended.
            throw new ErrorException(ErrorCode.SECURITY_ERR, "getFacetID error:" + e);
        }

        return facetID;
    }

    public static String computeFacetId(Signature[] signatures) throws Exception {
        if (signatures == null || signatures.length == 0) {
            throw new Exception("apk signatures is null");
        }

        String facetID;
        MessageDigest md = MessageDigest.getInstance("SHA256");
        // Only the first signature is hashed; any further signers do not change the result.
        md.update(signatures[0].toByteArray());
        // A 32-byte digest encodes to 43 Base64 characters with no padding and no line break,
        // appended after the android:apk-key-hash: prefix.
        facetID = "android:apk-key-hash:" + Base64.encodeToString(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP);

        Logger2.info(TAG, "facetID:" + facetID);
        return facetID;
    }

    /**
     * Returns the SHA-256 fingerprint of the package's first signature as colon-separated hex.
     *
     * @return SHA-256 fingerprint
     */
    public static String getSha256Fingerprint(Context context, String packageName) throws ErrorException {
        String sha256Fingerprint;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            Signature[] signatures = packageInfo.signatures;
            if (signatures == null || signatures.length == 0) {
                throw new Exception("signatures is null from " + packageName);
            }
            final Signature signature = signatures[0];

            byte[] cert = signature.toByteArray();
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(cert);

            StringBuilder builder = new StringBuilder();
            for (byte resByte : md.digest()) {
                // Each byte becomes two uppercase hex digits and a colon; a negative byte prints
                // as its unsigned value, so -1 gives FF:.
                String sTemp = String.format("%02X:", resByte);
                builder.append(sTemp);
            }
            // Dropping the last character removes the trailing colon, so 32 bytes give 95
            // characters.
            String calculatedSha256 = builder.substring(0, builder.length() - 1);

            sha256Fingerprint = calculatedSha256;
            Logger2.info(TAG, "getSHA256Fingerprint:" + sha256Fingerprint);
        } catch (Exception e) {
            throw new ErrorException(ErrorCode.SECURITY_ERR, "getSHA256Fingerprint error:" + e);
        }

        return sha256Fingerprint;
    }
}
