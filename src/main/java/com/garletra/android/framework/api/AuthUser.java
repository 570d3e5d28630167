/*
 * Gson data holder tying an account name and user ID to an authentication scheme, suite and data
 * string.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class AuthUser {

	@Expose
	public String AccountName;

	@Expose
	public AuthenticatorApi.AuthSchemeEnum Scheme;

	@Expose
	public AuthenticatorApi.AuthSuiteEnum Suite;

	@Expose
	public String Data;

	@Expose
	public String UserID;

}
