package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson-mapped input of an authenticate request. Key IDs and transaction content are base64url.
 */
public class AuthenticateIn
{
	public static class Transaction
	{
		@Expose public String contentType;
		@Expose public String content;
		@Expose public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
	}

	@Expose public String appID;
	@Expose public List<String> keyIDs;
	@Expose public String finalChallenge;
	@Expose public List<Transaction> transaction;
}
