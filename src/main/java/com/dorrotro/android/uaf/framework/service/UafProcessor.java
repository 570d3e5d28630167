/*
 * Turns a parsed FIDO UAF request into a response by checking the caller, choosing authenticators
 * by policy and driving them. processUafRequest parses the message with the shared UafEngine,
 * checks the protocol version and the caller's facet, and works out the AppID. It then hands off
 * to the registration, authentication, deregistration or device-ID handler. Most handlers run
 * UafPolicyProcessor, may ask the user to pick one of several authenticator sets, call each
 * authenticator in the chosen set and serialize the result through prepareResponse. Failures
 * travel as UafException and become the status of a UafResponseTask; getDiscoveryData separately
 * reports installed authenticators in the client API's discovery format.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.garletra.android.framework.service.Fido;
import com.dorrotro.android.utils.Logger;
import com.garletra.android.framework.types.TmError;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.ActivityStarter;
import com.garletra.uaf.ver0100.engine.UafEngine;
import com.garletra.uaf.ver0100.message.AuthenticationRequest;
import com.garletra.uaf.ver0100.message.AuthenticationResponse;
import com.garletra.uaf.ver0100.message.DeregistrationRequest;
import com.garletra.uaf.ver0100.message.GetDeviceIDRequest;
import com.garletra.uaf.ver0100.message.GetDeviceIDResponse;
import com.garletra.uaf.ver0100.message.RegistrationRequest;
import com.garletra.uaf.ver0100.message.RegistrationResponse;
import com.garletra.uaf.ver0100.message.UafMessage;
import com.garletra.uaf.ver0100.types.AuthenticatorRegistrationAssertion;
import com.garletra.uaf.ver0100.types.AuthenticatorSignAssertion;
import com.garletra.uaf.ver0100.types.ChannelBinding;
import com.garletra.uaf.ver0100.types.DeregisterAuthenticator;
import com.garletra.uaf.ver0100.types.FinalChallengeParams;
import com.garletra.uaf.ver0100.types.OperationHeader;
import com.garletra.uaf.ver0100.types.Transaction;
import com.garletra.uaf.ver0100.types.UafError;
import com.garletra.uaf.ver0100.types.UafException;
import com.fidoalliance.uaf.app.api.DiscoveryData;
import com.fidoalliance.uaf.app.api.Version;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticateIn;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticateOut;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticatorInfo;
import com.dorrotro.android.fido.asm.sdk.api.DisplayPNGCharacteristicsDescriptor;
import com.dorrotro.android.uaf.asm.api.GetDeviceIDIn;
import com.dorrotro.android.uaf.asm.api.GetDeviceIDOut;
import com.dorrotro.android.fido.asm.sdk.api.RegisterIn;
import com.dorrotro.android.fido.asm.sdk.api.RegisterOut;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.fidoalliance.intent.api.UAFMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class UafProcessor {

// PUBLIC ---------------------------------------------
    public class UAFClientError {
        public static final short SERVER_OPERATION_SUCCESSFULL = 1200;
    }

    /**
     * Result handed back for one request: the serialized UAF response, or null when processing
     * failed or produced no payload, plus the status code. Being a non-static inner class, each
     * instance is bound to an enclosing UafProcessor.
     */
    public class UafResponseTask {
        public UAFMessage uafResponseMessage = null;
        public UafError.Error returnCode = UafError.Error.UNKNOWN;

        public UafResponseTask(UAFMessage in_responseMessage, UafError.Error in_statusCode){
            uafResponseMessage = in_responseMessage;
            returnCode = in_statusCode;
        }

        @Override
        public String toString() {
            // The status part is always present; the message part is appended only when a response
            // exists, giving for example "Status:NO_ERROR" followed by a newline and "    Message:
            // " with the protocol text.
            String ret = "Status:" + returnCode;
            if (uafResponseMessage != null)
                ret = ret + "\n    Message: " + uafResponseMessage.uafProtocolMessage;
            return ret;
        }
    }

    /**
     * Entry point for one client request. Every path ends in a UafResponseTask: a normal return
     * carries the handler's message with NO_ERROR, while any exception is caught below and turned
     * into a status with whatever message had been built before it, usually null.
     */
    public UafResponseTask processUafRequest(UafRequestTask task){

        // Starts as NO_ERROR and changes only in the catch blocks, so reaching the end of the
        // switch means success.
        UafError.Error returnCode = UafError.Error.NO_ERROR;
        UAFMessage uafResponseMessage = null;
        // Stored in a field because the private handlers and getDiscoveryData read the activity
        // from there rather than from the task; each call replaces it.
        mCallerActivity= task.mActivity;
        try {
            //Parse UAF request
            UafMessage uafRequestMessage = mUafEngine.parseRequest(task.mUafMessage);

            // Validate AppID and callerID
            String facetID;
            String appId;

            // Built before the checks because both the UpdateFacetID shortcut and caller
            // validation below need it.
            FacetIDsValidator idsValidator = new FacetIDsValidator(uafRequestMessage.header.appID, Fido.Instance());

            // A parsed message with no engine attached is treated as malformed and rejected before
            // any authenticator is touched.
            if (uafRequestMessage.uafEngine == null)
                throw new UafException(UafError.Error.PROTOCOL_ERROR);
            // Requests whose header version fails checkVersion(1, 0) are rejected with
            // UNSUPPORTED_VERSION before any operation runs.
            if (!uafRequestMessage.header.upv.checkVersion(1, 0)) {
                throw new UafException(UafError.Error.UNSUPPORTED_VERSION);
            }
            OperationHeader.OperationType type = uafRequestMessage.getOperationType();
            // UpdateFacetID only asks whether the app is trusted for the header's AppID; it
            // returns at once without caller validation, policy processing or a response message.
            if (type == OperationHeader.OperationType.UpdateFacetID){
                if(idsValidator.isAppTrust(task.mActivity,uafRequestMessage.header.appID)){
                    return  new UafResponseTask(null,UafError.Error.NO_ERROR);
                }else{
                    return  new UafResponseTask(null,UafError.Error.UNTRUSTED_FACET_ID);
                }

            }
            // Yields the caller's facet ID from its pid, uid, activity and origin; a validation
            // failure is expected to surface as an exception and end the request here.
            facetID = idsValidator.validateCaller(task.mCallingPid, task.mCallingUid,
                    task.mActivity, task.mOrigin, uafRequestMessage.header.upv);
            Log.d("facetID   ",facetID);
            TimeLog.end("init");
            //Determine the AppID value to be used with TEE
            if (uafRequestMessage.header.appID == null  ||
                    uafRequestMessage.header.appID.length() == 0) {
                appId = facetID;
            } else {
                appId = uafRequestMessage.header.appID;
            }
            //Process UAF request based on operation
            switch (uafRequestMessage.getOperationType()){
                case Reg:
                    // Trusted callers get the "isuvs" flag added to the additional data
                    if(idsValidator.isAppTrust(task.mActivity)){
                        // Builds the additional data string for a trusted caller: null becomes a
                        // new JSON text holding only isuvs, while existing JSON keeps its keys and
                        // gains isuvs set to "true".
                        String jsonaddtion = task.mAdditionalData;
                        if(jsonaddtion==null){
                            jsonaddtion="{'isuvs':'true'}";
                        }else{
                            try {
                                // If the existing text is not valid JSON, the exception is logged
                                // and the original string is written back unchanged.
                                JSONObject mJsonTask = new JSONObject(jsonaddtion);
                                mJsonTask.put("isuvs", "true");
                                jsonaddtion = mJsonTask.toString();
                            } catch (JSONException e) {
                                Logger.e(TAG," get jsonaddtion is error");
                                e.printStackTrace();
                            }
                        }
                        task.mAdditionalData=jsonaddtion;
                    }

                    // The casts rely on the parser returning the request subclass that matches the
                    // operation type; a mismatch would throw ClassCastException and end as
                    // UNKNOWN.
                    uafResponseMessage  = processRegister(task,(RegistrationRequest) uafRequestMessage, facetID, appId );
                    break;

                case Auth:
                    uafResponseMessage  = processAuthenticate(task,(AuthenticationRequest) uafRequestMessage, facetID, appId );
                    break;

                case Dereg:
                    // Deregistration builds no protocol message, so an empty UAFMessage is
                    // returned to mark success.
                    processDeregister((DeregistrationRequest) uafRequestMessage, appId);
                    uafResponseMessage = new UAFMessage();
                    break;
                case GetDeviceID:
                    if(idsValidator.isAppTrust(task.mActivity)){
                        // Takes the first AAID of the first accepted policy entry and substitutes
                        // it into the task's message text through String.format. An empty policy
                        // list throws IndexOutOfBoundsException here, which the generic catch
                        // reports as UNKNOWN.
                        String aaid = ((GetDeviceIDRequest) uafRequestMessage).policy.accepted.get(0).get(0).aaid.get(0);
                        task.mUafMessage=String.format(task.mUafMessage,aaid);
                        uafResponseMessage  = processGetDeviceID(task,(GetDeviceIDRequest) uafRequestMessage, appId );
                    }else{
                        // Untrusted callers get the UNSUPPORTED_VERSION status for this operation.
                        throw new UafException(UafError.Error.UNSUPPORTED_VERSION);
                    }

                    break;

                default:
                    // Reached only for operation types the switch does not list; the generic catch
                    // maps it to UNKNOWN.
                    throw new EnumConstantNotPresentException(OperationHeader.OperationType.class, "request command type not found");
            }


        } catch (UafException e) {
            // Handlers signal a successful policy check by throwing a UafException carrying
            // NO_ERROR, so that case lands here with a null message and is not logged.
            returnCode = e.error();
            if(returnCode != UafError.Error.NO_ERROR){
                Logger.e(TAG, "", e);
            }
        } catch (Exception e){
            // Any other failure, such as a bad cast, a null dereference or an out-of-range index,
            // is logged and reported as UNKNOWN.
            Logger.e(TAG, "", e);
            returnCode = UafError.Error.UNKNOWN;
        }
        return new UafResponseTask(uafResponseMessage, returnCode);
    }
    	/**
    	 * Builds the discovery record from every authenticator AuthenticatorManager returns. It
    	 * uses the activity stored by the most recent processUafRequest call, which is null if
    	 * there has been none.
    	 */
    	public DiscoveryData getDiscoveryData() {
		
		DiscoveryData asmRequest = new DiscoveryData();
		
		// Client vendor and version are fixed values, not read from any authenticator.
		asmRequest.clientVendor  = "Example Vendor, Inc";
		asmRequest.clientVersion = new Version(1, 0);
		
		try {
            // Gathers the ASM versions of all authenticators; being a HashSet, it drops duplicates
            // as far as Version's equals and hashCode allow.
            Set<Version> uafVersions = new HashSet<Version>();
            for (Authenticator authn : AuthenticatorManager.instance(mCallerActivity).getAuthenticators()) {
                com.fidoalliance.uaf.app.api.Authenticator dAuthnr = new com.fidoalliance.uaf.app.api.Authenticator();
                dAuthnr.title = authn.mAuthnrInfo.title;
                // Empty or null titles and descriptions are replaced with placeholder text, so the
                // record never carries a blank value for them.
                if(dAuthnr.title == null || dAuthnr.title.equals(""))
                    dAuthnr.title = "title";
                dAuthnr.aaid =authn.mAuthnrInfo.aaid;
                dAuthnr.description = authn.mAuthnrInfo.description;
                if(dAuthnr.description == null || dAuthnr.description.equals(""))
                    dAuthnr.description = "description";
                // Each ASM version is converted to the client API Version type and recorded both
                // on this authenticator and in the running set.
                for (com.dorrotro.android.fido.asm.sdk.api.Version v:authn.mAuthnrInfo.asmVersions ) {
                    dAuthnr.supportedUAFVersions.add( new Version( v.major, v.minor ) );
                    uafVersions.add( new Version( v.major, v.minor ) );
                }
                dAuthnr.assertionScheme = authn.mAuthnrInfo.assertionScheme;
                dAuthnr.authenticationAlgorithm = authn.mAuthnrInfo.authenticationAlgorithm;
                dAuthnr.attestationTypes = authn.mAuthnrInfo.attestationTypes;
                dAuthnr.userVerification = authn.mAuthnrInfo.userVerification;
                dAuthnr.keyProtection = authn.mAuthnrInfo.keyProtection;
                dAuthnr.matcherProtection = authn.mAuthnrInfo.matcherProtection;
                dAuthnr.attachmentHint = authn.mAuthnrInfo.attachmentHint;
                dAuthnr.isSecondFactorOnly = authn.mAuthnrInfo.isSecondFactorOnly;
                dAuthnr.tcDisplay = authn.mAuthnrInfo.tcDisplay;
                dAuthnr.tcDisplayContentType = authn.mAuthnrInfo.tcDisplayContentType;
                dAuthnr.icon =  authn.mAuthnrInfo.icon;
                // A missing or empty icon is replaced with a fixed inline PNG data URI.
                if(dAuthnr.icon == null || dAuthnr.icon.equals("") )
                    dAuthnr.icon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAAABHNCSVQICAgIfAhkiAAAFGpJREFUeJztnWlsW8e1x3+Xlzu1cNNmO7Zl7UoseaElL3Xt1ogj11EiPOBFei3wuuClRVCg2/vwPvZbvxf9UKBfWhRF0DpJXcRF0bi24sSOYlt2HGuJFymUqIWSSFEbJS73kve+DzRvLUtJJGqJFekPENBwji7nzpk5Z86Zc2YE5kME8oFTwDeBg0AhYGALmUAGRoHbQCtwGQgAyTSB/jFiN1ALvAjsBXYCLsAKCOvT3q8cVFJ9bCHVnweBvwN3gXH4NwNcQD3wn8DzpJhhXOfGflVhBpzALqAKcDz67joQEkmJnXrgv4D/BrKZPzO2sDoQgSyghpRoGgMGRKAA+B/g5UcEsCVy1hICUERKD3wkAv8BvABUkuLSVuevHYRHHxMQB8Ii8L/Ac6Tk/hbWByKgAAYB6Aa2AfYvtUmbD1OAXwfkkdLKW1hfmIE8HakVz5bcX38IgF73Zbdis2PN1/uCIKDT6RAEgWQyZYGny4qioKrqvHpVVRFFcdF6RVFQFGVe/XqU1xIi8H+kfD2rzgxBEDCZTOTn55Odna29nNvtJjs7G1VVEQQBt9tNTk4OqqoC4Ha7yc3NBUBV1Xn1iqJo5cfrc3NzEUWRZDKplXU6HYlEApfLhcPhQBRFrWy32xfU6/V6ZFnG6XRq9PF4XGvXKiMJyGvKAIPBQElJCd/+9repr68nEolgs9lobm7ma1/7GolEAkEQaGlp4dixY8TjcRKJBC0tLXzjG99AVVVkWaa5uZkTJ06QSCSIRqO0tLRw6tQpRFEkFovR3NzM6dOnMZlMTE5OamW9Xs/4+DgtLS2cPXuWrKwsAoEAr7zyCg0NDVgsFoaHh2lpaaGxsZGcnBxGRkZ45ZVXtHJvby+SJK1218AjBqypCBJFEZfLxdGjR7FYLHzyyScYDAaOHDmCw+Ggr6+PcDhMfX09brebnp4exsfHqaurY9euXQwPDzMyMkJdXR3bt2+nr6+P/v5+PB4P5eXlBAIBfD4fdXV1VFRUMDMzw927dzl06BBVVVWEQiHa29s5ePAghw4dIh6P09bWhsfjYd++fYTDYa5cucKBAwc4evQoyWSS999/H4/HQ319PYlEggsXLhAOh9esj9aUAYIgIIoier0eg8GAwWBAr9fPKz9er9frF5Sf/N/Pe95i9aIoan+nadJ/G41Gjd5oNM6jNxqNGI1GTCYTJpNpwbspikIymVyxjlhTBhgMBnbv3k1OTg5ms5ni4mJyc3PJzc3FZrOxc+dOJEnCbrdjs9koLi4mHo/jcDiwWq0888wzVFdXa/W7du1i7969OJ1OLBYL27dvp7q6GofDgdlspqioaF79tm3bqK2txeVyYTKZKCgo0OrNZjOFhYXs27cPt9uN0WgkPz+fmpoanE4nRqMRt9tNdXU1U1NTCMK/V+qCIDAzM4Pf7yccDq+ICQIwQcrnv5DNmT5UECgvL+fs2bOcPXuWmpoaRFFkcHCQeDxOcXExer2e4eFhZmdnKS4uxmg0MjQ0xMzMDCUlJVgsFvx+P5OTk+zZswez2czQ0BATExOUlZVhtVoZGRkhFApRUlKCzWZjbGyMkZERSktLycrKYmRkBL/fT1lZGbm5uQSDQQYHByktLSUnJ4fR0VEGBgYoLy/H4XAQDAYZGBigtLRUo+/p6UGW5QXvd/fuXd544w26urqIx+OZdFMciECKATFSmwcr/giCoFZWVqo///nP1Vu3bqnRaFT9KqK1tVVtaGhQrVZrpn0VAyZWVQSJoojT6eSll16iubmZAwcOrObjv5JYVQY4HA5ee+01mpqaqKqqWs1HP5VQV8E+WBUGCIJARUUFjY2NNDU1UVpaitm85d9bClaFAWVlZTQ0NNDc3ExVVdWm6Pz0MnSlsyAjBpjNZkwmE6IoAnDmzBlaWlo4ePDgihqzkSCKImazWVsCy7JMNBrV/F1LRUbL0K9//evU1tbidDrR6XQ8//zz1NbWYrVal/cWGxher5erV6/i8/mQZZne3l7effddxsfHl8qEOBDJaAbs37+fpqYm8vPz0el0FBYWYrFYMnnUhkVBQQEnT54kEomgKApXr16lo6ODycnJZc2CjBgwPj5Ob28voVBIM+WtVitG4+YJJZqbm2NwcJDx8XESiYRmZC5XJ2TEgEuXLnH79m1MJhMWi4Wf/OQn5OXlbSoG+Hw+Xn/9dW7fvk0sFmNmZobR0VESicSynpMRAyorK9m3bx8OhwODwcCePXswGDZX+Kjb7ebIkSMUFRWRSCTo7e2ltbWVYDC49iKopqaGxsZGCgsL0el05Ofnb6rRD5Cfn8/x48c5cOAAqqpy9epV7ty5QygUWnsGBAIBenp6CIVCmjs4KysLvX7zRDTOzc3h8/m0Ee/z+YjFYuunA27evInRaMRisfCLX/yCvLy8Rf3mX1V4vV7++Mc/cvPmTWKxGJFIZNmjHzJkQFlZGc8++yy5ubkYjUZ27969KXVAfX09eXl5SJJEX18fbW1t6yOCPB4PL730Em63G51Ox7Zt2zbV6IeUHXDq1Cnq6+tRFIUPPviAhw8fMjU1tfYMmJqaYmhoiLm5OURRJCsrS4ti2CyIxWKMjY1plu/Y2Nj62QGtra10dHRgNpsxm838+Mc/1rb1Ngt8Ph9//vOf+eijj4jH40xPTzMyMrI+dsCePXuoqanRYml27Nix6XSAw+Fg//792O12zQ6YmZkhHo+vvQjav38/L7/8Mnl5eZovaDONfvi3L8jj8Wh2QHd39/r4gkKhEF6vl8nJSfR6PWazWYtUexyKohCJRAgEAkxPT2sBTo9HGDxNSMtvnU6H1WrF6XSSl5e3qH0TiUQYGhrSdIDf718/HXDx4kVu3ryp+YJ+9rOfLfAFKYpCNBrl3r17XL9+nZ6eHsLh8FPb+WmoqorBYKCgoIBnn32WkydP4nK5FojY/v5+/vSnP9He3k48Hmd2dpZAILA+OmD37t1UVlaSk5OD0Whk+/btC0ZJNBrlwYMH/PKXv6Srq4uZmZk1D3RdLaQDygoKCggGg3zrW9+ipKRkHo3dbmfv3r2YTCYSiQQDAwPcuHEDSZKWNQsyYkBdXR2NjY2aHbB9+/YFdsDExAR37tzhk08+we/3L9tCfBogSRKXL1+mtrZ2AQMKCws5ffo0R44cQVEU2tra8Hq9TE9PL2ugZcSAcDjM6OgokiQhiiJ2ux2HwzGPZnZ2lsHBQcLh8IbsfABZlvH5fIvGhsbjcUKhkKYDQqHQggCupSBjO6Czs1OzA1577TVcLtc8HZBMJhedjoIgYLPZgJRD64um63LpASwWixZqvhTFuFx6+LcdcOfOHWKxGNPT0/j9/vXRAemYzbQvqKioaIEOSCdmPPmd2WymsbERgL/97W+f60FcLn0ax44do6ioiN7eXq2DVpMeIDc3l+rqakwmE7Is09fXx+Tk5PrYAfX19TQ2NuJwOJbsCyouLubo0aNYrVYaGhoAyMrKIhKJ0NbWRl9f34roXS4XFRUV7NmzhxMnTuB0Ounv7+fgwYNcv36dBw8ezBMlS6GXJOkzV22FhYULfEE9PT1MT0+vPQNmZ2cJBoPE43FNB9jtn5/l6nQ68Xg8PPfcczz33HMA5OTk0NXVxf379xd06HLpzWYzO3fupKmpiZqaGmw2G6WlpQwNDTE6OorX6102/eclZkiSxMTEhGZ4TU5Okkgk1scOuHz5Mt3d3VgsFsxmM6+++qoW0v1ZSCaTCIKAx+PRHHdms5nu7u5FR8xy6SVJIhaLUV1dzc6dOzGZTLhcLpLJJKIoLlCQX0T/RVkxAwMDvPnmm3R0dBCLxZiYmFg/HeB0Otm1axc5OTmYTCYtH+vzYDAYyMrKQhAEbZQIgkBWVtaifqTl0j8emZFuS1qBm81mLYhsqfRppfxZSOcfhMNhZFlmaGgIv99PJBJZezugvr6es2fP4nK5EEWRZ5555gvDEWVZJhAIcPHiRQ4dOgRAe3s7gUBg0RddLr0gCMRiMa5cucKhQ4fmxf8/mWCRCf2TKCoq4oUXXuDIkSOoqkpbWxs+n2/ZBmdGDIhGo0xOTmoppW63+wt/NBgM8sEHH3Dr1i0ikQgAb7/9NrFYjGAwuGL6SCSC1+vlrbfeYmpqiry8PHp7e+nt7aWnp2eBSFku/ZOQZZmZmRltB2xmZmbZ4gdWYAd0d3drdsCPfvSjBXbAkxgeHmZ4eBij0aittf/1r3995jRfLv3U1BQff/wxH3/8MdPT07jdbvr7+7l///6inbkU+s9b2Q0MDHDu3Dnu3LmDJElMTU2t335AQUEBFRUVmi8oLYoeh6qqi8pCSZJ49913AZZkOS6XHuCjjz7SFO9SUkyXSw+pJXFxcTGyLGu+oLGxMaLR6ProgBdffFELzt2xY8ey9oTTImWt6JdiSC2FXlXVzwxBLyws5Pnnn+fw4cMoisKHH364fr6gaDTK9PS0Zu3m5eUtaKTZbMbpdC6YGRsJOp0Ou92+qGhNJBLMzs4yOTmJoigZ+7wyYsCVK1fo6enBZrNhNBr5/ve/r4UppmG326msrCQ/P59oNIosy2uV8r8mSOe77d27F5fLtaB+cHCQv/71r3R2dhKPxxkfH18/HZCVlUVeXh7Z2dkYjUasVuuCZZvD4aCuro6f/vSnvPPOO4umez7NcDqd1NbW8r3vfY/y8vIF9UajEYfDQUFBAZIkkUgk0Ov18+yWpSAjBhw7dowzZ85oOiBtST6OtIvi9OnTVFVVMTU1tWE2ZCAlQl0uF+Xl5Ysmnmzbto0zZ85w7NgxFEXh+vXr+P1+Zmdn114HxGIxwuEwoihqZvtiXE9nyu/evTuTn3mqkUgkiEQizMzMkEwmmZuby2iAZRwb2tXVpfmCfvjDH36hL+irBp/Px7lz57h7967mCxoeHl4fHWCxWMjNzSUrK0s7zOJp32xfbaR9Vbm5uVitVmRZXj8dcOLECV544QXtUKP0WQ6bCTt27KCpqYmTJ0+iKAo3btxgcnJSyxlbKjJiQDpHNr3u3UjLy9WC+uj0rkQioR1tlkk/ZMSA9957D6/Xq9kB3/3udzl58uSmCk8cGhri/PnzdHZ2IkkSwWCQ0dHR9ckPSK/9bTYbJpMJg8Gw6XSAKIpYLBays7OJx+PaqnC5yIgBx48fp6GhQdsTLi4u3nT5Adu3b+fFF1/k+PHjJJNJbty4QTAYXB87IJFIIEkS8XgcnU63YeN+VgJFUbRtTUVRkGV5/eyA1tZWHjx4oOmAH/zgB9jt9k2lAwYGBnjrrbe+HF/Q4wfhpfdUN5sO0Ol0WoaooiiaDbBcOyCjwzpeffVVTp8+rdkBJSUlFBYWbqoZMDExgc/n09zR7e3t/OEPf6Cvr2+pTsfMD+sQRVE70jHtD9ps0Ol0GAwGTCYTiqJgMBi+MDJkMWTEgPfffx+fz6fpgO985zscP358U82AtB3Q3d2NLMuMjY2tnx3Q29tLf3+/JvsPHz5MfX19Jo/asAgGg3z44Ye0t7drBzVJkrTslVBGDJAkSYubNBqNG8rPv1pILz3n5uaIRqMZP2fF9wdkKvs2OnQ6nXbM/Yqes0rt2XTL0NXCqjBgM6+EVooVny+jqiqzs7NMTEws6p42GAzaeXLpCDez2YwgCFoyg9lsRqfTEYvFSCaTWCwWdDqddp/AZ5UlSUKWZSwWi7Y1KknSvPp0Wa/Xa+6Tx8uxWAyr1aoF48ZisXkZM4sF2wqCQDgcXnZC3mJYEQPURxcstLe3o6oqNpttXoNEUaSwsBCPx4Ner6e7u5tIJML+/fsxmUzcu3ePUCjEgQMHtPsFAoGAFix7//59RkZG8Hg82Gw27t27x/DwMPX19djtdh4+fMjg4CAejweHw4HX6+Xhw4fU1dXhcDjo7e3lwYMHHD58mPz8fPr7++nq6tLuK/j000/p7OzUTr7y+Xx0dHRQV1dHYWEhfX192nE0j0MQBHp6ejIKR38SK75BI5lM0tvby7Vr17h8+bL2uXTpEteuXWN0dJTq6moikQivv/46165do6SkBFmWefPNN/nnP/9JWVkZsizzl7/8hbfffpuKigp0Oh3nz5/n/PnzlJWVAfDGG29w7tw5KisrMRqNXLhwgXPnzlFeXo7FYuGdd97h97//vVb+xz/+we9+9zsqKyux2+20trby29/+lvLycrKzs7l48SK//vWvqaqqwu1289577/Gb3/yG8vJynE4nV65c4Ve/+hUXLlygtbV13vvdunUro7zgx7uO1bpBIy0KnoSqqpqYSSaTxONxTcykZ08sFtN2lSRJIhqNauX0lSWP08/NzWlBXun6dGZKMpkkEolo5UQiMY8+nbmfLqejGdJtT9enO1VVVe0wpsXw1JwdDYs3Jt0hgUAAi8XC7Ows0WiUYDCILMtMT09rZUVRtMMuxsfHMZvNTE1NEY/HCQaDiKLI9PQ0siwTCoW0uwXS9H6/n1AopO1O+f1+JiYmSCQSBINB7VgBSZIYHx9neHhYCy0fHx9ncHBQa1f6noF0eS23XNf8FiWdToeiKHi9Xjo7OwmFQiQSCa08NjaGoij09/fT2dlJIBAAUu7ejo4ORkdHUVVVk89jY2MIgsDg4CAdHR34/X5UVdXoBwYG5tUPDg4iiiJDQ0PcvXuX/v7+efU+nw9RFBkeHqajowOv14sgCBr9p59+ulYRfUlAXpMbNJ5E2kZ4PNVoNcsbFJl7Q5eLJztqtcsbGZvPh/CUYYsBXzJ0QILUpTJbWF+oQEIHBEnd6LOF9UUMCOqA20DoS27MZkQIuK0DLgEDwMZJX9n4kEn1+SUdcBHoJMWR9CVjW1gbpPs3RKrPL4pAlJQ8sgG1pEJVtnZX1g4q8BZwDvhEfPTFzKNPAsgnZRVvvh2WtYUEBIDzwJukdO9c2hIOATdIzYRJYC+wE3CRclNszYjMoJK6sDNESuZ3An8H7j76bkHHiqRmwCngm8BBoJCUs24Ly4cMjJIa7a3AZVKzQAse+n+7ipDizafU5gAAAABJRU5ErkJggg";
                dAuthnr.supportedExtensionIDs = authn.mAuthnrInfo.supportedExtensionIDs;
                // PNG display characteristics are copied only when the content type is exactly
                // "image/png" and the source list is non-empty; otherwise the field keeps the new
                // Authenticator's default.
                if( authn.mAuthnrInfo.tcDisplayContentType != null &&
                        "image/png".equals( authn.mAuthnrInfo.tcDisplayContentType ) ) {
                    if( authn.mAuthnrInfo.tcDisplayPNGCharacteristics != null &&
                            authn.mAuthnrInfo.tcDisplayPNGCharacteristics.size() > 0 ) {
                        dAuthnr.tcDisplayPNGCharacteristics = new ArrayList<com.fidoalliance.uaf.app.api.Authenticator.DisplayPNGCharacteristicsDescriptor>();
                        for( DisplayPNGCharacteristicsDescriptor pdesc :  authn.mAuthnrInfo.tcDisplayPNGCharacteristics) {
                            com.fidoalliance.uaf.app.api.Authenticator.DisplayPNGCharacteristicsDescriptor desc = new com.fidoalliance.uaf.app.api.Authenticator.DisplayPNGCharacteristicsDescriptor();
                            desc.width = pdesc.width;
                            desc.height = pdesc.height;
                            desc.bitDepth = pdesc.bitDepth;
                            desc.colorType = pdesc.colorType;
                            desc.compression = pdesc.compression;
                            desc.filter = pdesc.filter;
                            desc.interlace = pdesc.interlace;
                            // Palette entries are copied one by one; a null or empty source
                            // palette leaves plte null rather than an empty list.
                            if (pdesc.plte != null && pdesc.plte.size() > 0 ) {
                                desc.plte = new ArrayList<com.fidoalliance.uaf.app.api.Authenticator.rgbPalletteEntry>();
                                for (DisplayPNGCharacteristicsDescriptor.rgbPalletteEntry ple : pdesc.plte) {
                                    com.fidoalliance.uaf.app.api.Authenticator.rgbPalletteEntry dple = new com.fidoalliance.uaf.app.api.Authenticator.rgbPalletteEntry();
                                    dple.b = ple.b;
                                    dple.g = ple.g;
                                    dple.r = ple.r;
                                    desc.plte.add(dple);
                                }
                            } else {
                                desc.plte = null;
                            }
                            dAuthnr.tcDisplayPNGCharacteristics.add( desc );
                        }
                    }
                }
                // Runs once per authenticator with the running set, so versions seen so far are
                // added again on each pass.
                asmRequest.supportedUAFVersions.addAll(uafVersions);
                // Clears the PNG characteristics for any non-PNG content type; a null content type
                // leaves them alone.
                if( dAuthnr.tcDisplayContentType != null &&
                        !dAuthnr.tcDisplayContentType.equals("image/png")) {
                    dAuthnr.tcDisplayPNGCharacteristics = null;
                }
                asmRequest.availableAuthenticators.add(dAuthnr);
            }
		} catch (Exception e) {
			Logger.e(TAG,"", e);
		}
		
		return asmRequest;
	}
//PRIVATE ---------------------------------------------
    public static String TAG = "UafProcessor";

    /**
     * Built once in the constructor and reused both to parse requests and to serialize responses.
     */
    private UafEngine mUafEngine;    // The UAF engine
    /**
     * Set only by processUafRequest; every handler and getDiscoveryData reads this single value.
     */
    private Activity mCallerActivity;   // The caller activity
	
    public UafProcessor() {
        mUafEngine = new UafEngine();
    }

    /**
     * Registers the user with each authenticator in one accepted set. It lists the authenticators,
     * filters them by policy, lets the user choose when several sets qualify, calls register on
     * each member with the same RegisterIn, and wraps all assertions in one RegistrationResponse.
     */
    private UAFMessage processRegister(UafRequestTask task,RegistrationRequest request, String facetID, String appId) throws UafException {

        List<Authenticator> authnrs;
        UafPolicyProcessor policyProcessor;
        Authenticator authn;
        RegisterOut assertionObj = null;
        List<List<UafPolicyProcessor.AcceptedAuthnr>> acceptedAuthnrSs;
        List<UafPolicyProcessor.AcceptedAuthnr> acceptedAuthnrS = null;
        AuthenticatorInfo authnrInfo;
        ArrayList<AuthenticatorRegistrationAssertion> assertionS = new ArrayList<AuthenticatorRegistrationAssertion>();
        String finalChallenge;
        RegistrationResponse[] responseOps = new RegistrationResponse[1];

        //Get a list of available authenticators
        authnrs = AuthenticatorManager.instance(mCallerActivity).getAuthenticators();
        // With no authenticators there is nothing a policy could match, so the request fails early
        // with NO_SUITABLE_AUTHENTICATOR.
        if (authnrs == null || authnrs.size() == 0) {
            Logger.e(TAG, "processRegister () - Failet to get authenticators list");
            throw new UafException(UafError.Error.NO_SUITABLE_AUTHENTICATOR);
        }

        //Run policies

        policyProcessor = new UafPolicyProcessor(request.policy.accepted, request.policy.disallowed, authnrs,mCallerActivity);
        // Both lists come from the same processor; each AcceptedAuthnr.index points into
        // eligibleAuthnrS, so the two must be read together.
        List<Authenticator> eligibleAuthnrS = policyProcessor.getEligibleAuthnrs();
        acceptedAuthnrSs = policyProcessor.getAcceptedAuthnrs();
        // Each inner list is one alternative set of authenticators that satisfies the policy; an
        // empty outer list means none does.
        if (acceptedAuthnrSs == null || acceptedAuthnrSs.size() == 0){
            Logger.i(TAG, "NO_SUITABLE_AUTHENTICATOR");
            throw new UafException(UafError.Error.NO_SUITABLE_AUTHENTICATOR);
        }
        // A check-policy task stops here on purpose: throwing NO_ERROR reports success to
        // processUafRequest without registering anything.
        if (task.mCheckPolicy){
            throw new UafException(UafError.Error.NO_ERROR);
        }

        // The same final challenge string goes to every authenticator and is echoed in fcParams of
        // the response.
        finalChallenge = getFinalChallengeParams(appId, request.challenge,
                task.mChannelBindings, facetID );

        RegisterIn regIn = new RegisterIn();
        regIn.appID = appId;
        regIn.username = request.username;
        regIn.finalChallenge = finalChallenge;

        Logger.d(TAG, "AcceptedAuthnrSs: " + acceptedAuthnrSs.toString());

        //Send Uaf Request to the TEE
        if (acceptedAuthnrSs.size() > 1) {
            acceptedAuthnrS = acceptedAuthnrSs.get(getCheckedAuthenticatorIndex(acceptedAuthnrSs,eligibleAuthnrS));
        } else {
            acceptedAuthnrS = acceptedAuthnrSs.get(0);
        }
        Logger.d(TAG, "AcceptedAuthnrS: " + acceptedAuthnrS.toString());


        // Every member of the chosen set must register; the first failure aborts the whole
        // operation, and assertions already collected are dropped.
        for (UafPolicyProcessor.AcceptedAuthnr acceptedAuthn : acceptedAuthnrS) {

            authn = eligibleAuthnrS.get(acceptedAuthn.index);
            authnrInfo = authn.getAuthnrInfo();
            // RegisterIn is shared across the loop, so the attestation type is reset for each
            // authenticator before its call.
            regIn.attestationType = authn.getAttestationType();
            try {
                assertionObj = authn.register(regIn, task.mAdditionalData);
                assertionS.add(new AuthenticatorRegistrationAssertion(
                        assertionObj.assertionScheme,
                        assertionObj.assertion));
            } catch (TmException e) {
                // A cancellation reported by the authenticator becomes USER_CANCELLED; any other
                // authenticator error becomes UNKNOWN.
                if (e.error().equals(TmError.Error.CANCELED)) {
                    throw new UafException(UafError.Error.USER_CANCELLED);
                } else {
                    throw new UafException(UafError.Error.UNKNOWN);
                }
            } catch (Exception e) {
                Logger.w(TAG, "Failed to register: " + authnrInfo.aaid);
                throw new UafException(UafError.Error.UNKNOWN);
            }
        }

        responseOps[0] = new RegistrationResponse(appId);
        responseOps[0].header = request.header;
        responseOps[0].fcParams = finalChallenge;
        responseOps[0].assertions = assertionS;
        return prepareResponse(responseOps,null);
    }
    /**
     * Serializes the operations with the shared engine. A build failure is replaced by a new
     * UNKNOWN exception, so the engine's own error code does not reach the caller.
     */
    private UAFMessage prepareResponse(UafMessage[] operations, String additionalData) throws UafException {
        UAFMessage response = new UAFMessage();

        try {
            response.uafProtocolMessage = mUafEngine.buildResponse(operations);
        }
        catch (UafException e) {
            throw(new UafException(UafError.Error.UNKNOWN));
        }
        response.additionalData = additionalData;
        return response;
    }
    /**
     * Combines the AppID, server challenge, facet ID and channel binding into the final challenge
     * string that the authenticators receive and the response carries.
     */
    private String getFinalChallengeParams(String appID, String challenge, ChannelBinding channelBinding, String facetID) {
        return new FinalChallengeParams(appID, challenge, facetID, channelBinding).getFinalChallenge();
    }
    /**
     * Shows SelectAuthenticatorActivity with one row per alternative set and returns the chosen
     * row's position, which indexes acceptedAuthnrS directly. Each row's title and description
     * join the members' values with newlines, for example titles "T1" and "T2" become "T1\nT2";
     * the icon comes from the first member only.
     */
    private int getCheckedAuthenticatorIndex(List<List<UafPolicyProcessor.AcceptedAuthnr>> acceptedAuthnrS, List<Authenticator> eligibleAuthnrS) throws UafException {
        UafPolicyProcessor.AcceptedAuthnr authn;
        Authenticator eligibleAuthnr;

        ArrayList<String> authnTitleS = new ArrayList<String>();
        ArrayList<String> authnDescriptionS = new ArrayList<String>();
        ArrayList<String> iconPathS = new ArrayList<String>();

        Activity activity = mCallerActivity;

        for (List<UafPolicyProcessor.AcceptedAuthnr> acceptedAuthnrS1: acceptedAuthnrS ) {
            StringBuilder title = new StringBuilder();
            StringBuilder description = new StringBuilder();
            for (Iterator<UafPolicyProcessor.AcceptedAuthnr> aAuthnIt = acceptedAuthnrS1.iterator(); aAuthnIt.hasNext(); ) {
                authn = aAuthnIt.next();
                eligibleAuthnr = eligibleAuthnrS.get(authn.index);
                if (title.length() > 0) {
                    title.append("\n");
                }
                title.append(eligibleAuthnr.mAuthnrInfo.title);
                if (description.length() > 0) {
                    description.append("\n");
                }
                description.append(eligibleAuthnr.mAuthnrInfo.description);
            }
            authnTitleS.add(title.toString());
            authnDescriptionS.add(description.toString());
            // The icon list is built in the same order as the titles and descriptions, so position
            // i in all three refers to set i.
            authn = acceptedAuthnrS1.get(0);
            eligibleAuthnr = eligibleAuthnrS.get(authn.index);
            iconPathS.add(eligibleAuthnr.mAuthnrInfo.icon);
        }

        Intent intent = new Intent(Fido.Instance(), SelectAuthenticatorActivity.class);

        // Without a caller activity the screen is started from the application-level Fido
        // instance, which needs NEW_TASK to open an activity outside an existing task.
        if (activity == null ) {
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        intent.putStringArrayListExtra("AUTH_TITLES", authnTitleS);
        intent.putStringArrayListExtra("AUTH_DESCRIPTIONS", authnDescriptionS);

        // The result is cast to Integer; anything other than an Integer would throw
        // ClassCastException.
        Integer checkedAuthenticatorIndex = (Integer) ActivityStarter.startActivityForResult(activity != null ? activity : Fido.Instance(), intent, iconPathS, 0);

        // A null result or -1 is read as the user leaving the picker and becomes USER_CANCELLED.
        if (checkedAuthenticatorIndex == null ||  checkedAuthenticatorIndex == -1) {
            throw new UafException(UafError.Error.USER_CANCELLED);
        }

        return checkedAuthenticatorIndex;
    }
    /**
     * Keeps only the authenticators that report a registration for the given AppID, in their
     * original order; a null input list throws NullPointerException.
     */
    private ArrayList<Authenticator> getRegisteredAuthnrs(ArrayList<Authenticator> authnrs, String appID) {
        ArrayList<Authenticator> registeredAuthnrS = new ArrayList<Authenticator>();

        for (Iterator<Authenticator> authnIt = authnrs.iterator(); authnIt.hasNext();) {
            Authenticator authn = authnIt.next();
            if (authn.isRegistered(appID)) {
                registeredAuthnrS.add(authn);
            }
        }

        return registeredAuthnrS;
    }

    // AUTHENTICATE
    private UAFMessage processAuthenticate(UafRequestTask task,AuthenticationRequest request, String facetID, String appId) throws UafException {
        List<Authenticator> authnrS;
        ArrayList<Authenticator> registeredAuthnrS;
        UafPolicyProcessor policyProcessor;
        String finalChallenge;
        Authenticator authn;
        List<UafPolicyProcessor.AcceptedAuthnr> acceptedAuthnrS = null;
        List<List<UafPolicyProcessor.AcceptedAuthnr>> acceptedAuthnrSs;
        AuthenticatorInfo authnrInfo;
        AuthenticateOut assertionObj = null;
        ArrayList<AuthenticatorSignAssertion> assertionS = new ArrayList<>();
        AuthenticationResponse[] responseOps = new AuthenticationResponse[1];

        TimeLog.start("process");
        // Get list of available authenticator
        authnrS = AuthenticatorManager.instance(mCallerActivity).getAuthenticators();
        // A null authenticator list is only skipped in this log; getRegisteredAuthnrs then throws
        // on it, and the request ends as UNKNOWN.
        if (authnrS != null) {
            Logger.i(TAG, "Available authenticators: " + Integer.toString(authnrS.size()));
        }

        // Get list of registered authenticators
        registeredAuthnrS = getRegisteredAuthnrs((ArrayList<Authenticator>) authnrS, appId);
        if (registeredAuthnrS != null) {
            Logger.i(TAG, "Registered authenticators: " + Integer.toString(registeredAuthnrS.size()));
        }

        // Apply policies and retrive lists of eligible and accepted authenticators
        policyProcessor = new UafPolicyProcessor(request.policy.accepted, request.policy.disallowed,
                registeredAuthnrS,mCallerActivity);
        List<Authenticator> eligibleAuthnrS = policyProcessor.getEligibleAuthnrs();
        acceptedAuthnrSs = policyProcessor.getAcceptedAuthnrs();

        // No registered authenticator matching the policy means NO_SUITABLE_AUTHENTICATOR, as in
        // registration.
        if (acceptedAuthnrSs == null || acceptedAuthnrSs.size() == 0) {
            Logger.d(TAG, "NO_MATCH");
            throw new UafException(UafError.Error.NO_SUITABLE_AUTHENTICATOR);
        }
        // As in registration, a policy-only check ends here with the NO_ERROR signal and no
        // signing.
        if (task.mCheckPolicy){
            Logger.i(TAG, "Check_Policy: Success");
            throw new UafException(UafError.Error.NO_ERROR);
        }

        finalChallenge = getFinalChallengeParams(appId, request.challenge,
                task.mChannelBindings, facetID );

        AuthenticateIn authIn = new AuthenticateIn();
        // Init authIn
        authIn.appID = appId;
        authIn.finalChallenge = finalChallenge;
        // A null or empty transaction list leaves authIn.transaction unset; otherwise each
        // transaction's content type, content and PNG characteristics are copied into the
        // authenticator's input type.
        if(request.transaction==null||request.transaction.size()==0){
            // No Transaction
        } else {
            authIn.transaction = new ArrayList<AuthenticateIn.Transaction>();
            for (Transaction transaction: request.transaction) {
                AuthenticateIn.Transaction tt = new AuthenticateIn.Transaction();
                tt.contentType = transaction.contentType;
                tt.content = transaction.content;
                tt.tcDisplayPNGCharacteristics = transaction.tcDisplayPNGCharacteristics;
                authIn.transaction.add(tt);
            }
        }

        //Send Uaf Request to the TEE
        if (acceptedAuthnrSs.size() > 1) {
            acceptedAuthnrS = acceptedAuthnrSs.get(getCheckedAuthenticatorIndex(acceptedAuthnrSs, eligibleAuthnrS));
        } else {
            acceptedAuthnrS = acceptedAuthnrSs.get(0);
        }

        Logger.d(TAG, "AcceptedAuthnrS: " + acceptedAuthnrS.toString());

        // Every member of the chosen set must sign; the first failure aborts, and assertions
        // already collected are dropped.
        for (UafPolicyProcessor.AcceptedAuthnr authnPair: acceptedAuthnrS) {
            authn = eligibleAuthnrS.get(authnPair.index);
            authnrInfo = authn.getAuthnrInfo();
            // authIn is shared across the loop, so keyIDs is set on every pass: the member's key
            // IDs when it has any, otherwise null, so a previous member's keys are never reused.
            if (authnPair.keyIDList.isEmpty()!= true) {
                authIn.keyIDs = authnPair.keyIDList;
            } else {
                authIn.keyIDs = null;
            }

            try {
                assertionObj = authn.authenticate(authIn, task.mAdditionalData);
                // The assertion scheme is read from the authenticator's info, whereas registration
                // takes it from the register output.
                assertionS.add(new AuthenticatorSignAssertion(
                        authnrInfo.assertionScheme,
                        assertionObj.assertion));
            } catch (TmException e) {
                e.printStackTrace();
                if (e.error().equals(TmError.Error.CANCELED)) {
                    throw new UafException(UafError.Error.USER_CANCELLED);
                } else {
                    Logger.e("UafProcessor", e.error().toString());
                    throw new UafException(UafError.Error.UNKNOWN);
                }
            } catch (Exception e) {
                Logger.w(TAG, "Failed to authenticate: " + authnrInfo.aaid);
                throw new UafException(UafError.Error.UNKNOWN);
            }
        }

        responseOps[0] = new AuthenticationResponse(appId);
        responseOps[0].header = request.header;
        responseOps[0].fcParams = finalChallenge;
        responseOps[0].assertions = assertionS;

        return prepareResponse(responseOps,null);
    }
    //DEREGISTER
    private void processDeregister(DeregistrationRequest request, String appID) throws UafException {

        // Passes each listed authenticator entry to AuthenticatorManager with the AppID, in order;
        // an exception stops the loop and later entries are not processed.
        for (DeregisterAuthenticator aaid: request.authenticators){
            AuthenticatorManager.instance(mCallerActivity).deregisterAuthenticator(aaid, appID);
        }
    }

   //getDeviceID
    private UAFMessage processGetDeviceID(UafRequestTask task ,GetDeviceIDRequest request, String appId) throws UafException {

        List<Authenticator> authenticators;
        UafPolicyProcessor policyProcessor;
        Authenticator authn;
        GetDeviceIDOut localDeviceOut = null;
        List<List<UafPolicyProcessor.AcceptedAuthnr>> acceptedAuthnrSs=new ArrayList<>();
        List<UafPolicyProcessor.AcceptedAuthnr> acceptedAuthnrS = null;
        String deviceID;
        GetDeviceIDResponse[] responseOps = new GetDeviceIDResponse[1];

        Log.d(TAG,"processGetDevice   "+task+"   "+request);
        //Get a list of available authenticators
        authenticators = AuthenticatorManager.instance(mCallerActivity).getAuthenticators();
        if (authenticators == null || authenticators.size() == 0) {
            Log.e(TAG, "processRegister () - Failet to get authenticators list");
            throw new UafException(UafError.Error.NO_SUITABLE_AUTHENTICATOR);
        }
        //Run policies

        policyProcessor = new UafPolicyProcessor(request.policy.accepted,
                request.policy.disallowed, authenticators,mCallerActivity);
        List<Authenticator> eligibleAuthnrS = policyProcessor.getEligibleAuthnrs();
        acceptedAuthnrSs = policyProcessor.getAcceptedAuthnrs();
        if (acceptedAuthnrSs == null || acceptedAuthnrSs.size() == 0){
            Log.i(TAG, "NO_SUITABLE");
            throw new UafException(UafError.Error.NO_SUITABLE_AUTHENTICATOR);
        }
        // As in the other handlers, a policy-only check returns through the NO_ERROR signal.
        if (task.mCheckPolicy){
            throw new UafException(UafError.Error.NO_ERROR);
        }

        if (acceptedAuthnrSs.size() > 1) {
            acceptedAuthnrS = acceptedAuthnrSs.get(getCheckedAuthenticatorIndex(acceptedAuthnrSs,eligibleAuthnrS));
        } else {
            acceptedAuthnrS = acceptedAuthnrSs.get(0);
        }
        Log.d(TAG, "AcceptedAuthnrS: " + acceptedAuthnrS.toString());
        //Send Uaf Request to the TEE
        for (UafPolicyProcessor.AcceptedAuthnr acceptedAuthn : acceptedAuthnrS) {
            authn = eligibleAuthnrS.get(acceptedAuthn.index);
            // Reads the authenticator info without using the result.
            authn.getAuthnrInfo();
            GetDeviceIDIn regIn = new GetDeviceIDIn();
            try {
                localDeviceOut = authn.getDeviceID(regIn);
                Log.d("localDeviceOut ",localDeviceOut.deviceID);

            } catch (TmException e) {
                // Cancellation becomes USER_CANCELLED and any other authenticator error becomes
                // UNKNOWN, as in registration.
                if (e.error().equals(TmError.Error.CANCELED)) {
                    throw new UafException(UafError.Error.USER_CANCELLED);
                } else {
                    throw new UafException(UafError.Error.UNKNOWN);
                }
            } catch (Exception e) {
                Logger.w(TAG, "Failed to getDevice");
                throw new UafException(UafError.Error.UNKNOWN);
            }
        }
        // Reads the output of the final loop pass; with an empty set it is still null, and the
        // dereference ends the request as UNKNOWN.
        deviceID = localDeviceOut.deviceID;
        responseOps[0] = new GetDeviceIDResponse(appId);
        responseOps[0].header = request.header;
        responseOps[0].DeviceID=deviceID;
        return prepareResponse(responseOps,null);
    }





}
