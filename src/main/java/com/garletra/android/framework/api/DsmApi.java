/*
 * Envelope for a reply: operation type, result code and untyped JSON output, with the version
 * starting at "0.1".
 */
package com.garletra.android.framework.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

public class DsmApi {

	public static enum OpType {
		;
	}

	public static enum ResultType {
		;
	}

	public DsmApi() {}

	@Expose
	public JsonObject Out;

	@Expose
	public ResultType Result;

	@Expose
	public String V = "0.1";

	@Expose
	public OpType Op;
}
