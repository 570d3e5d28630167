/*
 * Wraps one SHA-256 MessageDigest behind IAKDigestMethod and forwards each call to it, so callers
 * can feed data in pieces with update and then finish with digest(), or hash a whole array in one
 * call.
 */
package com.dorrotro.android.fido.asm.implementation.authenticatorcore;

import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.dorrotro.android.utils.Logger;

import java.security.MessageDigest;

public class AKDigestMethod implements IAKDigestMethod
{
    public static final String ALG = "SHA-256";
    public static final String TAG = AKDigestMethod.class.getSimpleName();
    
    private MessageDigest mMessageDigest;
    
    public AKDigestMethod()
    {
        try
        {
            // If the lookup throws, the error is only logged and mMessageDigest stays null.
            mMessageDigest = MessageDigest.getInstance(ALG);
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Exception in AKDigestMethod constructor" + e.toString());
        }
    }

    @Override
    public byte[] digest()
    {
        // Completing the hash also resets the MessageDigest, so the same object can start a new
        // hash afterwards.
        return mMessageDigest.digest();
    }

    @Override
    public byte[] digest(byte[] input)
    {
        return mMessageDigest.digest(input);
    }

    @Override
    public String getAlgorithm()
    {
        return ALG;
    }

    @Override
    public void update(byte[] input)
    {
        mMessageDigest.update(input);
    }

}
