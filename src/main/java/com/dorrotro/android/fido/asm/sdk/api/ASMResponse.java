/*
 * Gson-exposed response envelope: a status code, a raw JSON object of call-specific data, and a
 * list of extensions.
 */
package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.List;

public class ASMResponse {
	/**
	 * Status values for statusCode. The numbering has gaps, for example 0x04 is followed by 0x09.
	 */
	public interface StatusCode {
		public static final short 
		UAF_ASM_STATUS_OK=0x00,
		UAF_ASM_STATUS_ERROR=0x01,
		UAF_ASM_STATUS_ACCESS_DENIED=0x02,
		UAF_ASM_STATUS_USER_CANCELLED=0x03,
		UAF_ASM_STATUS_AUTHENTICATOR_EXISTS = 0x04,
		UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY = 0x09,
		UAF_ASM_STATUS_AUTHENTICATOR_DISCONNECTED = 0x0b,
		UAF_ASM_STATUS_USER_NOT_RESPONSEIVE = 0x0e,
		UAF_ASM_STATUS_INSUFFICIENT_AUTHENTICATOR_RESOURCES = 0x0f,
		UAF_ASM_STATUS_USER_LOCKOUT = 0x10,
		UAF_ASM_STATUS_USER_NOT_ENROLLED = 0x11;
	}

	@Expose public short statusCode;
	/**
	 * Kept as a JsonObject so each call can put its own output shape here.
	 */
	@Expose public JsonObject responseData;
	@Expose public List<Extension> exts;
}
