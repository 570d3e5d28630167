package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.List;

public class ASMRequest {
	/**
	 * The ASM dispatches on the ordinal, so the order is fixed.
	 */
	public enum RequestType {
		GetInfo, Register, Authenticate, Deregister, GetRegistrations, OpenSettings, GetDeviceID
	}

	@Expose public RequestType requestType;
	@Expose public Version asmVersion;
	@Expose public Short authenticatorIndex;
	@Expose public JsonObject args;
	@Expose public List<Extension> exts;
}
