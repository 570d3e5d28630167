/*
 * Derives an access token by digesting the username bytes, the app ID bytes and the first signing
 * certificate of the calling app, and appends the digest to a buffer the caller supplies. The
 * caller is identified by Binder.getCallingUid. Outside an incoming binder call, that identifies
 * this process itself. The constructor supplies the digest algorithm. Every failure, including any
 * exception, is reported as Status.FAILURE rather than thrown.
 */
package com.garletra.asm.custom.token;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.dorrotro.android.utils.Logger;

import java.io.ByteArrayOutputStream;

public class KHAccessToken
{
    public enum Status {SUCCESS, FAILURE};

    private static String TAG = "KHAccessToken";
    private IAKDigestMethod mDigestMethod = null; //Would be set in constructor

    public KHAccessToken(IAKDigestMethod di_method)
    {
        mDigestMethod = di_method;
    }

    /**
     * Writes to kh_accesstoken_buf_ only on success and never clears it, so any bytes already
     * there stay in front of the digest. A null username or app ID throws inside the try and
     * yields FAILURE.
     */
    public Status computeKHAccessToken(String username_,
                                       String appid_, Context context_,
                                       ByteArrayOutputStream kh_accesstoken_buf_)
    {
        Status retcode = Status.SUCCESS;

        try
        {
            // The do/while(false) lets each break jump to the single return of retcode.
            do
            {
                final PackageManager pm = context_.getPackageManager();
                if (pm == null)
                {
                    Logger.e(TAG, "PackageManager == null");
                    retcode = Status.FAILURE;
                    break;
                }

                //Determine the package name of the caller
                int uid = Binder.getCallingUid();
                Logger.i(TAG, "uid: " + Integer.toString(uid));
                // Several packages can share one uid. For an unknown uid this returns null, and
                // the length call then throws into the catch, giving FAILURE.
                String[] packages = pm.getPackagesForUid(uid);
                Logger.i(TAG, "Number packages: " + Integer.toString(packages.length));

                boolean sign_found = false;

                // Both branches leave the loop on the first package, so only the first package
                // listed for the uid decides the result.
                for (String package_name : packages)
                {
                    Logger.i(TAG, "Package: " + package_name);

                    PackageInfo packageInfo = pm.getPackageInfo(package_name, PackageManager.GET_SIGNATURES);
                    Signature[] signatures = packageInfo.signatures;
                    Logger.i(TAG, "Number signatures: " + Integer.toString(signatures.length));

                    if( signatures.length == 0 )
                    {
                        Logger.e(TAG, "No Signature Found");
                        return Status.FAILURE;
                    }
                    else if (signatures.length > 0)
                    {
                        Signature s = signatures[0]; //Only retrieve the first signature for KHAccesToken calculation
                        Logger.i(TAG, "signature.toByteArray: " + getHex(s.toByteArray()));

                        ByteArrayOutputStream buff = new ByteArrayOutputStream();
                        // Input order is username, then app ID, then certificate bytes, with no
                        // separators between them. Changing the order or the charset changes every
                        // token.
                        buff.write(username_.getBytes());
                        buff.write(appid_.getBytes());
                        buff.write(s.toByteArray());

                        byte[] tmp =  mDigestMethod.digest(buff.toByteArray());
                        kh_accesstoken_buf_.write(tmp);

                        sign_found = true;
                        break;
                    }
                }

                // Reached only when the uid maps to an empty package list.
                if( !sign_found )
                {
                    Logger.e(TAG, "No Signature Found");
                    retcode = Status.FAILURE;
                    break;
                }
            }
            while(false);
        }
        catch(Exception e)
        {
            Logger.e(TAG, e.getStackTrace().toString());
            retcode = Status.FAILURE;
        }

        return retcode;
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first. Masking with 0xF0 before
     * shifting prevents sign extension, so byte -1 (0xFF) becomes "ff" and 0x3C becomes "3c".
     */
    static String getHex(byte [] buff_)
    {
        StringBuilder s = new StringBuilder(buff_.length*2);
        String HEXES = "0123456789abcdef";

        for( byte element : buff_ )
        {
            s.append(HEXES.charAt((element & 0xF0) >> 4)).append(HEXES.charAt(element & 0x0F));
        }

        return s.toString();
    }
}
