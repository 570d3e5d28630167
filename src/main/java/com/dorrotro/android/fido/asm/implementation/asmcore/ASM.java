/*
 * Routes JSON requests to registered authenticators and returns a JSON reply. Callers first
 * register authenticators with addAuthenticator and then pass each request string to process.
 * process parses the string with a Gson built from JsonObjectAdapter, checks the version, picks a
 * handler by the ordinal of the request type, and serializes the handler's Response into an
 * ASMResponse. The authenticator list is the only shared state: getInfo reads all of it, while the
 * other request types look up one entry by reference ID. Every failure inside process becomes a
 * reply with status code 1 rather than an exception.
 */
package com.dorrotro.android.fido.asm.implementation.asmcore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorrotro.android.fido.asm.sdk.api.ASMRequest;
import com.dorrotro.android.fido.asm.sdk.api.ASMResponse;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticateIn;
import com.dorrotro.android.fido.asm.sdk.api.DeregisterIn;
import com.dorrotro.android.fido.asm.sdk.api.GetInfoOut;
import com.dorrotro.android.fido.asm.sdk.api.RegisterIn;
import com.dorrotro.android.fido.asm.sdk.api.Version;
import com.dorrotro.android.fido.asm.sdk.asmcore.IUafAsmApi;
import com.dorrotro.android.fido.asm.sdk.authenticatorcore.IAuthenticator;
import com.dorrotro.android.fido.asm.sdk.exception.ASMError;
import com.dorrotro.android.fido.asm.sdk.exception.ASMException;
import com.dorrotro.android.utils.JsonObjectAdapter;
import com.dorrotro.android.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ASM implements IUafAsmApi {
	private static final String TAG = "ASM";
	/**
	 * Kept in insertion order, so getInfo lists authenticators in this order, and a lookup returns
	 * the first match when reference IDs repeat.
	 */
	private List<IAuthenticator> mAuthenticators;
	private Gson mGson;

	public ASM() {
		mAuthenticators = new ArrayList<IAuthenticator>();
		mGson = JsonObjectAdapter.GsonBuilder().create();
	}

	/**
	 * Searches by reference ID, not by list position. With authenticators whose IDs are 7 and 3,
	 * id 3 returns the second entry. No match, including an empty list, throws FAILURE "Incorrect
	 * authenticatorIndex", which process turns into status 1.
	 */
	private IAuthenticator getAuthenticator(long id) throws ASMException {
		Iterator<IAuthenticator> iterator = mAuthenticators.iterator();
		IAuthenticator auth;
		do {
			if (!iterator.hasNext())
				throw new ASMException(ASMError.Error.FAILURE, "Incorrect authenticatorIndex");
			auth = iterator.next();
		} while (auth.getReferenceID() != id);

		return auth;
	}

	/**
	 * Collects getInfo from each authenticator into one GetInfoOut. If any of them throws, the
	 * partial result is dropped and status 1 is returned with no data.
	 */
	private IAuthenticator.Response getInfo() {
		GetInfoOut getInfoOut = new GetInfoOut();
		IAuthenticator.Response response = new IAuthenticator.Response();
		try {
			for (IAuthenticator authenticator : mAuthenticators)
				getInfoOut.Authenticators.add(authenticator.getInfo());

			response.data = getInfoOut;
			response.statusCode = 0;
		} catch (Exception exception) {
			response.statusCode = 1;
		}
		return response;
	}

	public void addAuthenticator(IAuthenticator authenticator) {
		mAuthenticators.add(authenticator);
	}

	public String process(String s) {
		IAuthenticator.Response response1 = new IAuthenticator.Response();
		ASMResponse asmResponse = new ASMResponse();
		try {
			Logger.d("AUTHENTICATOR_JSON_MSG_REQUEST", s);
			ASMRequest asmRequest = mGson.fromJson(s, ASMRequest.class);
			ASMRequest.RequestType requestType = asmRequest.requestType;
			Version version = asmRequest.asmVersion;
			// A missing version, or -1 in either part, is rejected before dispatch, so no
			// authenticator is called.
			if (version == null || version.major == -1 || version.minor == -1)
				throw new ASMException(ASMError.Error.FAILURE, "ASM version error :" + asmRequest.asmVersion);

			Logger.d("e.requestType   ", (new StringBuilder((new StringBuilder(String.valueOf(asmRequest.requestType))).append("  ").toString())).append(asmRequest.authenticatorIndex).toString());
			// Dispatch relies on the declaration order of ASMRequest.RequestType. Ordinal 0 is
			// answered from all authenticators, and 1 to 5 go to the authenticator matched by
			// authenticatorIndex as register, authenticate, deregister, getRegistrations and
			// openSettings. Reordering the enum changes which handler runs, and a null request
			// type throws here and ends as status 1.
			switch (requestType.ordinal()) {
				default:
					throw new ASMException(ASMError.Error.FAILURE, "Unknown command");

				case 0: // '\0'
					response1 = getInfo();
					break;

				case 1: // '\001'
					// authenticatorIndex is narrowed to short, then widened to long for the
					// comparison in getAuthenticator.
					response1 = getAuthenticator(asmRequest.authenticatorIndex.shortValue()).register(mGson.fromJson(asmRequest.args, RegisterIn.class), asmRequest.exts);
					break;

				case 2: // '\002'
					response1 = getAuthenticator(asmRequest.authenticatorIndex.shortValue()).authenticate(mGson.fromJson(asmRequest.args, AuthenticateIn.class), asmRequest.exts);
					break;

				case 3: // '\003'
					response1 = getAuthenticator(asmRequest.authenticatorIndex.shortValue()).deregister(mGson.fromJson(asmRequest.args, DeregisterIn.class));
					break;

				case 4: // '\004'
					response1 = getAuthenticator(asmRequest.authenticatorIndex.shortValue()).getRegistrations();
					break;

				case 5: // '\005'
					response1 = getAuthenticator(asmRequest.authenticatorIndex.shortValue()).openSettings();
					break;
			}
			asmResponse.statusCode = (short) response1.statusCode;
			// The data is turned into a tree and cast to JsonObject, so a handler's data must
			// serialize as a JSON object; anything else throws and lands in the catch below.
			if (response1.data != null)
				asmResponse.responseData = (JsonObject) mGson.toJsonTree(response1.data);
			String asmJson = mGson.toJson(asmResponse);
			Logger.d("AUTHENTICATOR_JSON_MSG_RESPONSE", asmJson);
			return asmJson;
		} catch (Exception e) {
			Logger.e(TAG, "ASM.Process exception: " + e.getMessage());
			// Error replies carry only status 1; responseData stays unset.
			asmResponse.statusCode = 1;
			String asmJson = mGson.toJson(asmResponse);
			e.printStackTrace();
			return asmJson;
		}
	}
}
