/*
 * Gson reply describing one authenticator: vendors, description, auth factor, supported schemes
 * and suites, registration modes and schemes, attestation details, security type, secure display
 * flag and install kind.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GetInfoOut {

	@Expose
    public List<VendorInfo> Vendors;

	@Expose
    public String Description;

	@Expose
    public AuthenticatorApi.AuthFactorEnum AuthFactor;

	@Expose
    public List<AuthenticatorApi.AuthSchemeEnum> AuthSchemes;

	@Expose
    public List<AuthenticatorApi.AuthSuiteEnum> AuthSuites;

	@Expose
    public AttestationType Attestation;

	@Expose
    public List<AuthenticatorApi.RegModeEnum> RegModes;

	@Expose
    public List<AuthenticatorApi.RegSchemeEnum> RegSchemes;

	@Expose
    public AuthenticatorApi.SecTypeEnum SecType;

	@Expose
    public boolean SecDisplay;

	@Expose
    public AuthenticatorApi.InstallEnum Install;

    /**
     * Every list and the attestation object start empty instead of null, so entries can be added
     * directly and Gson writes [] rather than omitting the field.
     */
    public GetInfoOut() {
        this.Vendors = new ArrayList<VendorInfo>();
        this.Attestation = new AttestationType();
        this.RegModes = new ArrayList<AuthenticatorApi.RegModeEnum>();
        this.AuthSuites = new ArrayList<AuthenticatorApi.AuthSuiteEnum>();
        this.RegSchemes = new ArrayList<AuthenticatorApi.RegSchemeEnum>();
        this.AuthSchemes = new ArrayList<AuthenticatorApi.AuthSchemeEnum>();
    }

    public static class AttestationType {

		@Expose
        public VendorInfo Vendor;

		@Expose
        public String TAID;

        public String AkClassName;

        public AttestationType() {
            this.Vendor = new VendorInfo();
        }
    }
}
