package com.garletra.asm.custom;

import android.content.Context;

import com.garletra.asm.custom.jni.FidoCaAPI;
import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKDigestMethod;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.dorrotro.android.fido.asm.sdk.exception.AuthenticatorException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An implementation of the IAuthenticatorKernel interface
 * for an authenticator
 */
public class ECCAuthenticatorKernel implements IAuthenticatorKernel
{
    public final String TAG = ECCAuthenticatorKernel.class.getSimpleName();
    /**
     * Holds the last response; it is shared by all calls on this kernel.
     */
    private byte[] response = null;

    // Processes the request to get the right response
    private  FidoCaAPI fidoCAAPI;
    IAKDigestMethod mDigestMethod = new AKDigestMethod();

    public ECCAuthenticatorKernel(Context context)
    {
        // This is the right place to call your authenticator daemon
        this.fidoCAAPI = new FidoCaAPI(context);

    }

    @Override
    public byte[] processRequest(byte[] request) throws AuthenticatorException
    {
        try{
             // Any exception from the daemon call or from parsing its reply, including a null
             // reply, becomes an AuthenticatorException.
             response = resByte(request, fidoCAAPI.process(request));

        }catch (Exception e) {
            throw new AuthenticatorException(e.toString());
        }

        return response;
    }
    /*
     * Builds the response message: on a zero result code from the daemon an error
     * response for the request's command is made, otherwise the daemon's message
     * (code, length and TLV body) is copied as it is.
     */
    protected byte[] resByte(byte[]request, byte[]response){
        int fm = 0;
        byte[] res = null;
        ByteBuffer buffer = ByteBuffer.wrap(request);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // First little-endian short of the request plus 0x200, e.g. 0x3402 gives 0x3602.
        fm = buffer.getShort() + 0x200;

        ByteBuffer in = ByteBuffer.wrap(response);
        in.order(ByteOrder.LITTLE_ENDIAN);

        // The reply must hold at least 2 bytes, and 4 on the nonzero path, or a
        // BufferUnderflowException is thrown.
        int code = in.getShort();
        ByteBuffer out;
        if(code == 0) {

            // Ten bytes: five little-endian shorts.
            out = ByteBuffer.allocate(10);
            out.order(ByteOrder.LITTLE_ENDIAN);
            //it will be fm  error  code  status code  fm
            out.putShort((short)fm);    //result code
            out.putShort((short)6);      //lenght
            out.putShort((short)0x2808); //status code
            out.putShort((short)2);      //tag
            out.putShort((short)1);      //length
            res = out.array();
        }
        else {

            // Second short is the body length; the copy covers it plus the 4 header bytes, e.g.
            // length 20 copies 24 bytes.
            int j = in.getShort();
            int jsize = j + 4;

            out = ByteBuffer.allocate(jsize);
            out.order(ByteOrder.LITTLE_ENDIAN);
            //it will be fm  length  tlv
            out.put(response, 0, jsize);
            res = out.array();
        }
        return res;
    }

    @Override
    public IAKDigestMethod getDigestMethod()
    {
        return mDigestMethod;
    }
}
