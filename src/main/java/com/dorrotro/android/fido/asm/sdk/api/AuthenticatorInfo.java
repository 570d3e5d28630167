package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped description of one authenticator as GetInfo reports it.
 */
public class AuthenticatorInfo
{
	@Expose public short authenticatorIndex;
	@Expose public List<Version> asmVersions = new ArrayList<Version>();
	@Expose public boolean isUserEnrolled;
	@Expose public boolean hasSettings;
	@Expose public String aaid;
	@Expose public String assertionScheme;
	@Expose public short authenticationAlgorithm;
	@Expose public List<Short> attestationTypes = new ArrayList<Short>();
	@Expose public long userVerification;
	@Expose public short keyProtection;
	@Expose public short matcherProtection;
	@Expose public long attachmentHint;
	@Expose public boolean isSecondFactorOnly;
	@Expose public boolean isRoamingAuthenticator;
	@Expose public List<String> supportedExtensionIDs = new ArrayList<String>();
	@Expose public short tcDisplay;
	@Expose public String tcDisplayContentType;
	@Expose public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
	@Expose public String title;
	@Expose public String description;
	@Expose public String icon;

	@Override
	public String toString()
	{
		return "AuthenticatorInfo{aaid=" + aaid + ", authenticatorIndex=" + authenticatorIndex
				+ ", assertionScheme=" + assertionScheme + ", attestationTypes=" + attestationTypes
				+ ", userVerification=" + userVerification + ", isUserEnrolled=" + isUserEnrolled + "}";
	}
}
