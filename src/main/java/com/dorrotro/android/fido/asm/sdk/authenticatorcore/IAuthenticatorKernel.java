package com.dorrotro.android.fido.asm.sdk.authenticatorcore;

import com.dorrotro.android.fido.asm.sdk.exception.AuthenticatorException;

/**
 * An interface that must be implemented by Authenticator Kernels.
 */
public interface IAuthenticatorKernel {

    /**
     * Passes an encoded Kernel command to the Kernel and returns a result.
     * @param cmd Request data (in the Kernel command format)
     * @return Response
     */
    public byte[] processRequest(byte[] cmd) throws AuthenticatorException;

    /**
     * Returns a digest method interface that can be used to calculate digests.
     * @return IAKDigestMethod
     */
    public IAKDigestMethod getDigestMethod();
}
