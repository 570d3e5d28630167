/*
 * Runs requests against the authenticator-specific modules (ASMs) through a communication proxy
 * and builds Authenticator objects from their GetInfo results. One lazily created instance,
 * obtained through instance(), owns the proxy, the caller activity and two caches: GetInfo results
 * per ASM and authenticators by ID. executeAsmRequest serialises a request to JSON, clears the
 * shared response and error fields, sends it, and blocks until the ASMCommunicationResponse
 * callback fills one of them. getAuthenticators and deregisterAuthenticator both sit on top of
 * that path, so instance() must have been called before any request is made.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.garletra.android.framework.service.Fido;
import com.garletra.android.framework.service.IAuthenticatorUIAdapter;
import com.dorrotro.android.utils.Logger;
import com.garletra.android.framework.types.TmError.Error;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Charsets;
import com.dorrotro.android.utils.JsonObjectAdapter;
import com.garletra.uaf.ver0100.types.DeregisterAuthenticator;
import com.garletra.uaf.ver0100.types.UafError;
import com.garletra.uaf.ver0100.types.UafException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.commlib.ASMCommunicationClientRequest;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.fido.asm.sdk.api.ASMRequest;
import com.dorrotro.android.fido.asm.sdk.api.ASMRequest.RequestType;
import com.dorrotro.android.fido.asm.sdk.api.ASMResponse;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticatorInfo;
import com.dorrotro.android.fido.asm.sdk.api.DeregisterIn;
import com.dorrotro.android.fido.asm.sdk.api.Extension;
import com.dorrotro.android.fido.asm.sdk.api.GetInfoOut;
import com.dorrotro.android.fido.asm.sdk.api.Version;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AuthenticatorManager {
	public static final int DEFAULT_INDEX = 0;
	private static final String TAG = AuthenticatorManager.class.getSimpleName();
	private static AuthenticatorManager mInstance = null;
	/**
	 * Keyed by ASM module name followed by the authenticator's aaid; getAuthenticators refills it
	 * with new objects on every call.
	 */
	private Map<String, Authenticator> authnrsMap = new ConcurrentHashMap<String, Authenticator>();
	/**
	 * Caches GetInfo results per ASM name; only non-empty lists are stored, so a failed or empty
	 * GetInfo is retried next time.
	 */
	private Map<String, ArrayList<AuthenticatorInfo>> authenticatorInfoMap = new ConcurrentHashMap<String, ArrayList<AuthenticatorInfo>>();
	private Activity mCallerActivity = null;
	
	//new impl for commlib
	private ASMCommunicationClientProxy mCommunicationLibProxy;
	/**
	 * Written by the callback and read by executeAsmRequest after waitForResponse; it holds the
	 * raw JSON response text and is cast to String there.
	 */
	private Object mCommClientResponse;
	private String mCommClientError;

	/**
	 * If the package lookup fails, the proxy is never built and mCommunicationLibProxy stays null.
	 */
	private AuthenticatorManager() {
		
		// Try to init the underlying Communication lib
		try {
			// Verify that the package info of Fido is available.
			Fido.Instance().getPackageManager().
					getPackageInfo(Fido.Instance().getPackageName(), 0);
			
			ICommunicationClient asmCommClient1 = new UAFLocalASMCommunicationClient();
			ICommunicationClient asmCommClient2 = new UAFIntentASMCommunicationClient();
			ICommunicationClient asmCommClient3 = new UAFServiceASMCommunicationClient();
			
			ConcurrentHashMap<String, ICommunicationClient> asmClientMap = new ConcurrentHashMap<String, ICommunicationClient>();
			
			// These keys are the transport names the proxy chooses between.
			asmClientMap.put("LOCAL", asmCommClient1);
			asmClientMap.put("INTENT", asmCommClient2);
			asmClientMap.put("SERVICE", asmCommClient3);
			
			mCommunicationLibProxy = new ASMCommunicationClientProxy(asmClientMap);
		
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, "Cannot find package info of Fido.");
		}

	}

	/**
	 * Reads and writes the singleton's fields, so it must follow instance(); otherwise the
	 * resulting exception ends up as a generic FAILURE. Returns the response data parsed into
	 * responseClass, or null when responseClass is null.
	 */
	public static Object executeAsmRequest(Object args,
			RequestType requestType, Class responseClass,
			short authenticatorIndex, String asmName,String AppID) {

		try {
			Gson gson = JsonObjectAdapter.GsonBuilder().create();

			// Make and send ASM request
			ASMRequest request = new ASMRequest();
			request.requestType = requestType;
			// A GetInfo request carries no authenticator index.
			if (requestType != RequestType.GetInfo) {
				request.authenticatorIndex = authenticatorIndex;
			}
			request.asmVersion = new Version((short) 1, (short) 0);
			if (args != null) {
				request.args = (JsonObject) gson.toJsonTree(args);
			}

			// When an AppID is given, it travels as the single request extension, with id "0".
			if(AppID != null)
			{
				Extension appIdExt = new Extension();

				appIdExt.id = "0";
				appIdExt.data = AppID;

				List<Extension> extensions = new ArrayList<>();

				extensions.add(appIdExt);

				request.exts = extensions;
			}

			String jreq = gson.toJson(request);
			Logger.d(TAG, "-### ASM Request:\n" + jreq);

			ASMCommunicationClientRequest commlibRequest = new ASMCommunicationClientRequest();
			commlibRequest.sRequest = jreq;
			commlibRequest.callerActivityContext = mInstance.mCallerActivity;
			
			ASMCommunicationClientProxy clientProxy = mInstance.mCommunicationLibProxy;
			
			// Both result fields are cleared before sending, so values left over from an earlier
			// request are never read as this request's result.
			mInstance.mCommClientResponse = null;
			mInstance.mCommClientError = null;;
			
			String uuidStr = clientProxy.sendRequest(asmName, "", commlibRequest, new ASMCommunicationResponse());
			// Blocks until a response or error for this request ID arrives; the callback then sets
			// exactly one of the two fields checked below.
			clientProxy.waitForResponse(uuidStr);
			
			//The commlib request is performed synchronically.
			if (mInstance.mCommClientError != null) {
            		throw new TmException(Error.FAILURE, "Commlib ASM SendRequest failed: " + mInstance.mCommClientError);
            }
			
			if (mInstance.mCommClientResponse != null) {
				jreq = (String)mInstance.mCommClientResponse;
			} else {
				throw new TmException(Error.FAILURE, "Commlib ASM SendRequest failed to receive response ");
			}
			
			Logger.d(TAG, "-### ASM Response:\n" + jreq);

			// Process response from authenticator
			ASMResponse response = gson.fromJson(jreq, ASMResponse.class);
			
			// Zero is success. For example, a GetInfo call that succeeds parses responseData into
			// GetInfoOut; any other code throws instead of returning.
			if (response.statusCode == 0) {
				Object respData = null;
				if (responseClass != null) {
					respData = gson.fromJson(response.responseData,
							responseClass);
				}
				return respData;
			} else {
				Logger.d(TAG, "executeAsmRequest failed with error code " + Integer.valueOf(response.statusCode).toString());
				
				// Status code 3 from the ASM layer is reported as a cancellation.
				if (response.statusCode == 3){
					throw new TmException(Error.CANCELED);
				} else {
                    // Cannot translate, just return a general one.
                    throw new TmException(Error.FAILURE, "Error description here");
				}				

			}
		} catch (TmException e) {
			// Rethrown unchanged so that CANCELED and the specific failure messages above are not
			// replaced by the generic wrapper below.
			throw e;
		} catch (Exception e) {
			// Null pointer exception is still possible. But will be covered by this exception.
			Logger.e(TAG, "", e);
			throw new TmException(Error.FAILURE, "Something went wrong");
		}

	}

	/**
	 * Returns the cached list when there is one; otherwise it issues GetInfo. On a TmException it
	 * logs and returns null, and an empty result is returned uncached.
	 */
	private ArrayList<AuthenticatorInfo> getAuthenticatorsInfo(String ASMName) {
		ArrayList<AuthenticatorInfo> retList = null;

		try {
			if (authenticatorInfoMap.containsKey(ASMName)) {
				retList = authenticatorInfoMap.get(ASMName);
			}else {
				GetInfoOut response = (GetInfoOut) executeAsmRequest(null,
						RequestType.GetInfo, GetInfoOut.class, (short) 0,
						ASMName,null);
				retList = (ArrayList<AuthenticatorInfo>) response.Authenticators;
				if (retList == null || retList.size() <= 0) {
					Logger.e(TAG, "getAuthenticatorsInfo() Failed to getInfo ");
				}else {
					authenticatorInfoMap.put(ASMName, retList);
				}
			}
		} catch (TmException e) {
			Logger.e(TAG, "getAuthenticatorsInfo() - Failed ");
		}

		return retList;
	}

	/**
	 * Each call replaces the stored caller activity, which later requests pass to the proxy as
	 * their activity context.
	 */
	public static synchronized AuthenticatorManager instance(Activity callerActivity) {
		if (mInstance == null) {
			mInstance = new  AuthenticatorManager();
		}
		mInstance.mCallerActivity = callerActivity;
		return mInstance;
	}

	/**
	 * Only the first authenticator whose ID ends with the aaid is deregistered. A TmException from
	 * it is logged and the search goes on, and no match returns silently.
	 */
	public final void deregisterAuthenticator(
			DeregisterAuthenticator deregAuthnr, String appID)
			throws UafException {

		List<Authenticator> authnrs = getAuthenticators();
		Iterator it = authnrs.iterator();
		while (it.hasNext()) {
            try {
                Authenticator authnr = (Authenticator) it.next();
                // IDs are the ASM name plus the aaid, so a suffix match finds the aaid under any
                // ASM.
                if (authnr.mAuthnrID.endsWith(deregAuthnr.aaid)) {
                	  if(deregAuthnr.keyID.length() != 0)
                      {
	                	AuthenticatorInfo mAuthnrInfo = authnr.getAuthnrInfo();
	                	// Check the decoded keyID length; second-factor roaming authenticators allow longer keyIDs.
	      				try {
							// keyID is base64url text. For example, 44 characters with padding
							// decode to 32 bytes, the only length accepted for non-roaming
							// authenticators.
							byte [] KeyIdLengthFromJson = Base64.decode(deregAuthnr.keyID.getBytes(Charsets.utf8Charset), Base64.URL_SAFE);
	                  
		                	if(mAuthnrInfo.isRoamingAuthenticator && mAuthnrInfo.isSecondFactorOnly){
		                		// Roaming second-factor-only authenticators need a decoded length
		                		// from 33 to 2048 bytes inclusive, so exactly 32 is rejected here.
		                		if (KeyIdLengthFromJson.length <= 32 || KeyIdLengthFromJson.length > 2048) {
		                			throw new UafException(UafError.Error.PROTOCOL_ERROR);
		                		}
		                	} else if(KeyIdLengthFromJson.length != 32){
		                   		throw new UafException(UafError.Error.PROTOCOL_ERROR);
	                       }
						} catch (IllegalArgumentException e) {
							Logger.e(TAG, "The data is not a valid base64-encoded string.");
							throw new UafException(UafError.Error.PROTOCOL_ERROR);
						}
                      }

                    DeregisterIn di = new DeregisterIn();
                    di.appID = appID;
                    di.keyID = deregAuthnr.keyID;
                    authnr.deregister(di);
                    return;
                }
            }catch (TmException e) {
                Logger.e(TAG, "deregisterAuthenticator() " + e.getMessage());
            }
		}

	}

	public final Authenticator getAuthenticator(String authnrID)
			throws TmException {
		Authenticator authnr = authnrsMap.get(authnrID);
		if (authnr == null) {
			throw new TmException(Error.BAD_TOKEN, authnrID);
		}
		return authnr;
	}
	
	/**
	 * Returns the live internal map, not a copy; it only holds entries added by getAuthenticators.
	 */
	public final Map<String, Authenticator> getAuthenticatorMap() {
		return authnrsMap;
	}

	/**
	 * Runs GetInfo (or uses the cache) for each ASM module the proxy reports, then builds a new
	 * Authenticator for each entry and stores it under the ASM name plus aaid.
	 */
	public final List<Authenticator> getAuthenticators() {
		List<Authenticator> authnrs = new ArrayList<Authenticator>();
		
		// Get the list of ASM modules from the communication lib.
		for (String asmModule : mCommunicationLibProxy.getServiceModuleList("ASM")) {
			List<AuthenticatorInfo> authnrInfos = getAuthenticatorsInfo(asmModule);
			if (authnrInfos != null && authnrInfos.size() != 0) {
				for (AuthenticatorInfo authnrInfo : authnrInfos) {

					try {

						String authnrID = asmModule + authnrInfo.aaid;
						Logger.d(TAG, "getAuthenticators:" + authnrID);

						Authenticator authnr = new Authenticator(authnrInfo, authnrID, asmModule);
						authnrsMap.put(authnrID, authnr);
						authnrs.add(authnr);

					} catch (TmException e) {
						Logger.e(TAG, String.format("Exception wile getting authenticators.%nException: %s",
								e.getMessage()));
					}
				}
			}
		}

		return authnrs;
	}

	/**
	 * The authenticators of every ASM; the argument is not used.
	 */
	public final List<Authenticator> getAuthenticators(String type) {
		return getAuthenticators();
	}

	/**
	 * Found by reflection from IAuthenticatorUIAdapter.Adapters: each authenticator is its own UI
	 * adapter.
	 */
	public final List<IAuthenticatorUIAdapter> getAuthenticatorUIAdapters(String filter) {
		// Authenticator is itself an IAuthenticatorUIAdapter, so the list is copied as-is and the
		// filter is ignored.
		return new ArrayList<IAuthenticatorUIAdapter>(getAuthenticators());
	}

	public final void shutdown() {
	}

	public final void setCommClientResponse(Object resp) {
		mCommClientResponse = resp;
	}
	
	public final void setCommClientError(String error) {
		mCommClientError = error;
	}

	//-------------- Communication lib implementations -------------
	public static class ASMCommunicationResponse implements ICommunicationClientResponse {

		@Override
		public void onResponse(String requestId, Object response) {
				Logger.i(TAG, "AppSDKBase Response Received");
				mInstance.setCommClientResponse(response);
			
		}

		@Override
		public void onError(String error) {
			mInstance.setCommClientError(error);
		}

		@Override
		public void onRemoveRequest() {
			
		}
		
	}

}
