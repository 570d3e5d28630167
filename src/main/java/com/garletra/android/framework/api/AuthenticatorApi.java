/*
 * Envelope for one authenticator call: the operation name, the input and output as untyped Gson
 * JSON trees, a result code and a version string. The nested enums name values used by the typed
 * request and reply classes; StateEnum supplies the keys for state reads and writes.
 */
package com.garletra.android.framework.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

public class AuthenticatorApi {

	public static enum OpType {
		;
	}

	public static enum ResultType {
		;
	}

	public static enum AuthSchemeEnum {
		;
	}

	public static enum AuthFactorEnum {
		;
	}

	public static enum AuthSuiteEnum {
		;
	}

	public static enum CertEncodingEnum {
		;
	}

	public static enum CertTypeEnum {
		;
	}

	public static enum InstallEnum {
		;
	}

	public static enum RegModeEnum {
		;
	}

	public static enum RegSchemeEnum {
		;
	}

	public static enum SecTypeEnum {
		;
	}

	public static enum StateEnum {
		Enabled, Setup;
	}

	public AuthenticatorApi() {}

	@Expose
	public JsonObject In;

	@Expose
	public JsonObject Out;

	@Expose
	public ResultType Result;

	/**
	 * Each new envelope starts at "0.1" unless overwritten.
	 */
	@Expose
	public String V = "0.1";

	@Expose
	public String Op;
}
