package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson-mapped ASM request: the request type selects the operation and args holds its input.
 */
public class ASMRequest
{
	/**
	 * ASM.process dispatches on the ordinal, so this order is fixed.
	 */
	public enum RequestType
	{
		GetInfo,
		Register,
		Authenticate,
		Deregister,
		GetRegistrations,
		OpenSettings,
		GetDeviceID
	}

	@Expose public RequestType requestType;
	@Expose public Version asmVersion;
	@Expose public Short authenticatorIndex;
	@Expose public JsonObject args;
	@Expose public List<Extension> exts;
}
