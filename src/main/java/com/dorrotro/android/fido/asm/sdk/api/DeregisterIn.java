/*
 * Gson-exposed input holding an appID and a keyID string.
 */
package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.annotations.Expose;

public class DeregisterIn 
{
	@Expose public String appID;
	@Expose public String keyID;
}
