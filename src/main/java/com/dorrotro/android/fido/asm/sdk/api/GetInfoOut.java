/*
 * Gson-exposed list of AuthenticatorInfo entries. The constructor starts it empty rather than
 * null, so callers can add entries at once.
 */
package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GetInfoOut 
{
	@Expose public List<AuthenticatorInfo> Authenticators;

	public GetInfoOut() 
	{ 
		this.Authenticators = new ArrayList<AuthenticatorInfo>();
	}
}
