/*
 * Derives a token by hashing rpId, userId and the first signing certificate of this context's own
 * package with the digest method the constructor receives. The digest is written to a stream the
 * caller supplies. Every outcome comes back as a Status rather than a thrown exception, so a
 * missing package, a null argument or a digest error all become FAILURE.
 */
package com.xiaomi.fido1.token;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.dorrotro.android.utils.Logger;

import java.io.ByteArrayOutputStream;

public class KHAccessToken {

    private static String TAG = "KHAccessToken";

    private IAKDigestMethod mDigestMethod = null;

    /**
     * Lowercase hex, two characters per byte, high nibble first: byte 0xA3 gives (0xA3 & 0xF0) >>
     * 4 = 10, which is 'a', and 0x03, which is '3', so "a3".
     */
    public static String getHex(byte[] raw) {

        final String HEXES = "0123456789abcdef";
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    public enum Status {
        SUCCESS, FAILURE
    }

    public KHAccessToken(IAKDigestMethod _digestMethod) {
        mDigestMethod = _digestMethod;
    }

    /**
     * On SUCCESS the digest is appended to khAccessToken; on FAILURE this method writes nothing to
     * it.
     */
    public Status computeKHAccessToken(String rpId, String userId, Context mContext,
            ByteArrayOutputStream khAccessToken) {

        try {
            // check null
            PackageManager pm = mContext.getPackageManager();
            if (pm == null) {
                Logger.e(TAG, "PackageManager == null");
                return Status.FAILURE;
            }

            // The calling uid is only logged; the signature read below belongs to mContext's
            // package, not to the caller's.
            int uid = Binder.getCallingUid();
            Logger.i(TAG, "uid: " + Integer.toString(uid));
            String packageName = mContext.getPackageName();
            Logger.i(TAG, "Package: " + packageName);

            PackageInfo packageInfo =
                    pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            Logger.i(TAG, "Number signatures: " + Integer.toString(signatures.length));

            if (signatures.length == 0) {
                Logger.e(TAG, "No Signature Found");
                return Status.FAILURE;
            } else if (signatures.length > 0) {
                Signature sig = signatures[0];
                Logger.i(TAG, "signature.toByteArray: " + getHex(sig.toByteArray()));
                ByteArrayOutputStream originalData = new ByteArrayOutputStream();
                // The parts are concatenated as rpId, userId, then certificate bytes, with no
                // delimiter and in the platform default charset; changing the order or the charset
                // changes every token.
                originalData.write(rpId.getBytes());
                originalData.write(userId.getBytes());
                originalData.write(sig.toByteArray());

                // A null digest method throws here, and the catch below turns that into FAILURE.
                byte[] digest = mDigestMethod.digest(originalData.toByteArray());
                khAccessToken.write(digest);
                return Status.SUCCESS;

            } else {
                Logger.e(TAG, "No Signature Found");
                return Status.FAILURE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, e.getMessage());
            return Status.FAILURE;
        }

    }

}
