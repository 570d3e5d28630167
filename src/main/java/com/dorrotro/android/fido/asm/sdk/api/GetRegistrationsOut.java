/*
 * Gson-exposed list of AppRegistration entries, each pairing one appID with a list of keyIDs. Both
 * lists start empty rather than null.
 */
package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GetRegistrationsOut 
{
	public static class AppRegistration 
	{
		@Expose public String appID;
		@Expose public List<String> keyIDs;

		public AppRegistration() { 
			this.keyIDs = new ArrayList<String>(); 
		}

		/**
		 * Builds an entry holding exactly one keyID. Further keys for the same appID go into
		 * keyIDs directly.
		 */
		public AppRegistration(String appID, String keyID) 
		{ 
			this.keyIDs = new ArrayList<String>(); 
			this.appID = appID;  
			this.keyIDs.add(keyID); 
		}

	};

	@Expose public List<AppRegistration> appRegs;

	public GetRegistrationsOut() 
	{
		this.appRegs = new ArrayList<AppRegistration>();
	}
};
