package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.annotations.Expose;

import java.util.List;

public class AuthenticateIn {
	public static class Transaction {
		@Expose public String contentType;
		@Expose public String content;
		@Expose public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
	}

	@Expose public String appID;
	@Expose public List<String> keyIDs;
	@Expose public String finalChallenge;
	@Expose public List<Transaction> transaction;
}
