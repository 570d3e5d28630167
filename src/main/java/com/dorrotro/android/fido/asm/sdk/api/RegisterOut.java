/*
 * Gson-exposed output pair of an assertion scheme name and an assertion string, the same shape as
 * AuthenticateOut.
 */
package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.annotations.Expose;

public class RegisterOut 
{
	@Expose public String assertionScheme;
	@Expose public String assertion;
}
