/*
 * Gson input for a registration request: origin, user, account name, preferred suites each pairing
 * a RegModeEnum with raw JSON parameters, a raw CustomUI block, a deferred-commit flag and a logo
 * URL; the suite list starts empty.
 */
package com.garletra.android.framework.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class RegisterIn {

    public static class PrefSuiteType {

		@Expose
        public AuthenticatorApi.RegModeEnum Mode;

		@Expose
        public JsonObject Params;
    }

    public RegisterIn() {
        this.PreferedSuites = new ArrayList<PrefSuiteType>();
    }
    
	@Expose
    public String Origin;

	@Expose
    public String UserID;

	@Expose
    public String AccountName;

	@Expose
    public List<PrefSuiteType> PreferedSuites;
	
	@Expose
    public JsonObject CustomUI;

	@Expose
	public boolean DeferredCommit;
	
	@Expose
    public String LogoURL;
}
