/*
 * Gson-exposed registration input: username, appID, finalChallenge and a short attestationType.
 */
package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.annotations.Expose;

public class RegisterIn 
{
	@Expose public String username;
	@Expose public String appID;
	@Expose public String finalChallenge;
	@Expose public short attestationType; 
}
