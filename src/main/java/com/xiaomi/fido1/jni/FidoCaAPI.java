/*
 * process turns an authenticator request into a daemon command and returns the daemon's reply. It
 * computes a KHAccessToken for this app's package name. It then uses fingTLVKHAccessToken and
 * readTagAndLength to look for tag 0x2805 in the request's little-endian TLVs. When that value
 * exists, it appends the AKDigestMethod digest of the token followed by the value to the request.
 * The command goes to a FidoDaemonManager created on each call, and nothing else carries over
 * between calls except that manager and the shared digest method.
 */
package com.xiaomi.fido1.jni;

import android.content.Context;

import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKDigestMethod;
import com.dorrotro.android.utils.Logger;
import com.xiaomi.fido1.token.KHAccessToken;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import fido.daemon.FidoDaemonManager;

/**
 * Builds the command passed to the FIDO daemon: the request, followed by a digest over the
 * KHAccessToken and one TLV value when that TLV is present.
 */
public class FidoCaAPI {

	/**
	 * Replaced by a new FidoDaemonManager instance on every process call.
	 */
	public FidoDaemonManager mService = null;
	private Context mContext;
	/**
	 * The same instance is used for the token computation and for the final digest.
	 */
	private AKDigestMethod akDigestMethod = new AKDigestMethod();

	private static final String TAG="FidoCaAPI";

	public FidoCaAPI(Context context) {
		this.mContext=context;
	}

	/**
	 * The defaults of tag 0 and length -1 mark a failed read; length -1 makes fingTLVKHAccessToken
	 * return null.
	 */
	public static class TagLength {
		private short tag = 0;
		private short length = -1; 

		public TagLength() {};

		public TagLength(short tag, short length) {
			this.tag = tag;
			this.length = length;
		}
		public short Length() {
			return length;
		}

		public short Tag() {
			return tag;
		}
		public static short getTag(TagLength tagInfo) {
			return tagInfo.tag;

		}
		public static short getLength(TagLength tagInfo) {
			return tagInfo.length;
		}
	}

	/**
	 * Reads two little-endian shorts, tag then length, and advances 4 bytes; for example, bytes 05
	 * 28 03 00 give tag 0x2805 and length 3. It returns the invalid default when fewer than 4
	 * bytes remain, or when the length is negative (a raw value of 0x8000 or above) or longer than
	 * the bytes left.
	 */
	private TagLength readTagAndLength(ByteBuffer curPointr) {
		if (curPointr.remaining() < 4) {
			Logger.e("******CallAKJni******", "Invalid TLV: size < 4");
			return new TagLength();

		} else {
			TagLength tagInfo = new TagLength(curPointr.getShort(),
					curPointr.getShort());
			Logger.i("******CallAKJni******", "TAG:  "
					+ String.format("%04X", tagInfo.Tag() & 0xFFFF)
					+ "  LENGTH: "
					+ String.format("%04X", tagInfo.Length() & 0xFFFF));
			if (tagInfo.Length() < 0 || tagInfo.Length() > curPointr.remaining()) {
				Logger.e("******CallAKJni******",
						"Invalid TLV: size too large.");
				return new TagLength();

			}
			return tagInfo;
		}
	}
	/**
	 * Returns a copy of the first value under tag 0x2805. For example, 10 00 01 00 FF 05 28 01 00
	 * CC skips the one-byte value of tag 0x0010 and returns {CC}. It returns null on reaching tag
	 * 0x3401 or 0x3406, on an invalid header, or when the data runs out.
	 */
	private byte[] fingTLVKHAccessToken(byte[] tlvData) {
		ByteBuffer curPointr;
		TagLength processTLV_len;

		curPointr = ByteBuffer.wrap(tlvData);
		curPointr.order(ByteOrder.LITTLE_ENDIAN);

		while (curPointr.hasRemaining()) {
			processTLV_len = readTagAndLength(curPointr);
			Logger.e("******CallAKJni-----processTLV_len******",String.valueOf(curPointr.position()));

			if(TagLength.getTag(processTLV_len) == 0x3401
					|| TagLength.getTag(processTLV_len) == 0x3406) {
				break;
			}

			// values of tags 0x3402..0x3404 are not skipped
			if(TagLength.getTag(processTLV_len) != 0x3401
					&& TagLength.getTag(processTLV_len) != 0x3406
					&& TagLength.getTag(processTLV_len) != 0x3402
					&& TagLength.getTag(processTLV_len) != 0x3403
					&& TagLength.getTag(processTLV_len) != 0x3404){

				// An invalid header read yields tag 0 and length -1, which lands here and ends the
				// scan with null.
				if(TagLength.getLength(processTLV_len) < 0) {
					Logger.e("******CallAKJni******", "error tlv.");
					return null;
				}

				Logger.e("******FIDOCA-----processTLV******",
						processTLV_len.Tag() + ":"
								+ processTLV_len.Length());
				if(0x2805 == processTLV_len.Tag()){

					byte[] value = new byte[processTLV_len.Length()];
					curPointr.get(value);
					return value;
				}

				// The value of any other tag is read into a scratch array and dropped, only to
				// move the position past it.
				byte[] tmp = new byte[processTLV_len.Length()];
				curPointr.get(tmp); 
			} 

		}

		return null;
	}

	/**
	 * Returns null when the request is null or the token status is not SUCCESS; otherwise it
	 * returns the daemon's reply unchanged.
	 */
	public byte[] process(byte[] request) {
		byte[] retval = null;
		if (request == null) {
			return retval;
		}
		String ASMAppID = "";
		// The caller ID given to the token is this app's own package name, taken from the
		// constructor's context.
		String mCallerAppId = mContext.getPackageName();
		KHAccessToken.Status access = null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KHAccessToken khAccessToken = new KHAccessToken(akDigestMethod);
		// The token bytes are written into out, which is read only after a SUCCESS status.
		access = khAccessToken.computeKHAccessToken(ASMAppID, mCallerAppId, mContext,out);
		if(KHAccessToken.Status.SUCCESS != access) {
			return retval;
		}
		byte[] khAccessTokenByte = out.toByteArray();

		byte[] tmp = fingTLVKHAccessToken(request);// KHAccessToken tlv value
		byte[] resTLV = new byte[32];
		// Stays 0 when the request has no 0x2805 value; the command is then the request alone, and
		// the initial 32-byte resTLV is never sent.
		int digestLength = 0;
		if (tmp != null) {
			// The digest input is the token bytes followed by the TLV value; with an n-byte
			// digest, the command is request.length + n bytes long.
			ByteBuffer acc = ByteBuffer.allocate(khAccessTokenByte.length + tmp.length);
			acc.put(khAccessTokenByte);
			acc.put(tmp);
			resTLV = akDigestMethod.digest(acc.array());// tlvHash
			digestLength = resTLV.length;
		}

		ByteBuffer cmd = ByteBuffer.allocate(request.length + digestLength);
		cmd.order(ByteOrder.LITTLE_ENDIAN);

		cmd.put(request);
		if (digestLength > 0)
			cmd.put(resTLV);

		byte[] data = cmd.array();
		mService = FidoDaemonManager.createInstance();
		byte[] res = mService.execute(data, data.length);
		return res;
	}
}
