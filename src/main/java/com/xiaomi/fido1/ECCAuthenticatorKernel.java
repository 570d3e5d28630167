/*
 * Forwards each authenticator command to FidoCaAPI and reshapes the reply. processRequest sends
 * the raw request, passes both the request and the reply to resByte, stores the result in a field
 * and returns it. When the reply status is 0, resByte builds a fixed 10-byte reply from the
 * request's command ID; otherwise it trims the reply to its declared length. The digest method
 * here is a different AKDigestMethod instance from the one FidoCaAPI holds.
 */
package com.xiaomi.fido1;

import android.content.Context;

import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKDigestMethod;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAKDigestMethod;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticatorKernel;
import com.dorrotro.android.fido.asm.sdk.exception.AuthenticatorException;
import com.xiaomi.fido1.jni.FidoCaAPI;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ECCAuthenticatorKernel implements IAuthenticatorKernel {

	public final String TAG = ECCAuthenticatorKernel.class.getSimpleName();
	/**
	 * Holds the last value returned by processRequest and is overwritten on each call.
	 */
	private byte[] response = null;
	public IAKDigestMethod mDigestMethod = null;
	private FidoCaAPI fidoCAAPI;

	public ECCAuthenticatorKernel(Context context) {
		mDigestMethod = new AKDigestMethod();
		fidoCAAPI = new FidoCaAPI(context);
	}

	@Override
	public IAKDigestMethod getDigestMethod() {
		return mDigestMethod;
	}

	/**
	 * Any failure is rethrown as AuthenticatorException carrying the exception text. This includes
	 * a null reply from FidoCaAPI.process, which makes ByteBuffer.wrap throw, and a reply too
	 * short for resByte.
	 */
	@Override
	public byte[] processRequest(byte[] request) throws AuthenticatorException {
		try {
			// Send request to mService
			byte[] retval = fidoCAAPI.process(request);
			retval = resByte(request, retval);
			response = retval;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthenticatorException(e.toString());
		}
		return response;
	}
	
	/**
	 * Both arrays need at least 2 bytes, because the command ID and the status are read as their
	 * first little-endian shorts.
	 */
	public byte[] resByte(byte[] request, byte[] response) {

		short commandId = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN).getShort();
		short uafStatus = ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN).getShort();
		int version = 512;
		ByteBuffer bb = null;
		if (uafStatus == 0) {
			// fixed-size reply built from the request's command id
			short lens = 10;
			bb = ByteBuffer.allocate(lens);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// Example: command ID 3 gives 3 + 512 = 515, which is written as bytes 03 02.
			bb.putShort((short)(commandId + version));
			// The value 6 counts the bytes after the 4-byte header, matching the else branch,
			// where the length at offset 2 plus 4 gives the total size.
			bb.putShort((short)6);
			bb.putShort((short)(0x2808));
			bb.putShort((short)(2));
			bb.putShort((short)(1));
		} else {
		  // copy the response header plus the length given at offset 2
		  int len = (ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN).getShort(2) + 4);
		  // Example: a response starting 01 00 05 00 gives len 9, so only its first 9 bytes are
		  // kept. A response shorter than len makes put throw IndexOutOfBoundsException.
		  bb = ByteBuffer.allocate(len);
		  bb.order(ByteOrder.LITTLE_ENDIAN);
		  bb.put(response, 0, len);
		}
		return bb.array();
	}
}
