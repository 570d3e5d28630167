package com.dorrotro.android.fido.asm.sdk.authenticatorcore;

import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKProcessor;
import com.dorrotro.android.fido.asm.sdk.exception.ASMException;

/**
 * An interface that must be implemented by encoders of Authenticator commands.
 */
public interface IAKCommandEncoder {

    /**
     * Encodes the specified request parameters to a byte array in the Kernel command format.
     * @param request Request params
     * @return Encoded command
     */
    public byte[] encode(AKProcessor.AKRequestParams request) throws ASMException;

    /**
     * Decodes a Kernel response byte array to a AKResponseParams object.
     * @param resultCode Response result code
     * @param response Response data
     * @return Decoded Kernel response
     */
    public AKProcessor.AKResponseParams decode(short resultCode, byte[] response);
}
