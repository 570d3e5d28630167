/*
 * Builds registration requests from an incoming intent and turns the result of a registration back
 * into a reply intent. The provider factory reads the create request that ProviderRequestHelper
 * keeps in the intent. It parses that request's public-key JSON into a RegisterRequest and adds
 * the calling origin and the client data hash. The public factory parses a message string instead.
 * The base class routes replies through the two overrides, which build provider-format intents
 * only when the source is PROVIDER and otherwise return null so the base class falls back to its
 * default intent.
 */
package fido2.request;

import android.annotation.SuppressLint;
import android.content.Intent;

import webauthn.ClientResponse;
import webauthn.ErrorCode;
import webauthn.RegisterRequest;

import fido.client.api.ErrorException;
import fido.client.api.RequestSource;

import org.json.JSONObject;

import credential.PublicKeyCreateOption;
import credential.PublicKeyCreateResponse;

import credential.provider.ProviderCreateRequest;
import credential.provider.ProviderRequestHelper;

import app.util.ByteUtils;
import app.util.JsonHelper;
import app.util.Logger2;
import app.support.GlobalCacheManager;

@SuppressLint("NewApi")
public final class CreateCredentialRequest extends CredentialRequest {

    @Override
    public Intent onResponseSuccess(ClientResponse authenticatorResponse) {
        Logger2.info("CreateCredentialReq", "onResponseSuccess " + source);
        // For other sources the method returns null, so makeResponseSuccess in the base class
        // builds its default status and message intent instead.
        if (RequestSource.PROVIDER == source) {
            if (authenticatorResponse == null) {
                // A null response goes through makeResponseException, which calls back into
                // onResponseException and so still yields a provider-format register error intent.
                return makeResponseException(new ErrorException(ErrorCode.UNKNOWN, "Make response intent error : AuthenticatorResponse is null"));
            }
            try {
                // Cached credentials are cleared on both the success path and the error path of a
                // provider reply.
                GlobalCacheManager.getInstance().clearCredentials();
                final Intent intent = new Intent();
                final PublicKeyCreateResponse response = new PublicKeyCreateResponse(authenticatorResponse.toJson());
                Logger2.info("CreateCredentialReq", "responseJson:" + response.getResponseJson());
                ProviderRequestHelper.setCreateResponse(intent, response);
                return intent;
            } catch (Exception e) {
                // Any failure while converting the response, for example in toJson or in the
                // PublicKeyCreateResponse constructor, is reported as UNKNOWN through the same
                // error path.
                return makeResponseException(new ErrorException(ErrorCode.UNKNOWN, "Make response intent error : " + e));
            }
        }
        return null;
    }

    @Override
    public Intent onResponseException(Exception ex) {
        Logger2.warning("CreateCredentialReq", "onResponseException " + source);
        if (RequestSource.PROVIDER == source) {
            GlobalCacheManager.getInstance().clearCredentials();
            // ResponseIntents maps the exception to a create-credential error and stores it in a
            // new intent.
            return ResponseIntents.createRegisterErrorIntent(ex);
        }
        return null;
    }

    public CreateCredentialRequest(final Intent intent) {
        super(intent);
    }

    @SuppressLint("RestrictedApi")
    public static CredentialRequest createCreateRequest(final Intent intent) {
        final CredentialRequest request = new CreateCredentialRequest(intent);
        final ProviderCreateRequest cReq = ProviderRequestHelper.getCreateRequest(intent);
        if (cReq == null) {
            // Errors are stored on the request, not thrown, and the request is returned without
            // options or origin.
            request.setError(new ErrorException(ErrorCode.PARAM_ERR, "ProviderCreateCredentialRequest not fond in RequestIntent"));
            return request;
        }

        if (!(cReq.getData() instanceof PublicKeyCreateOption)) {
            request.setError(new ErrorException(ErrorCode.PARAM_ERR, "not CreatePublicKeyCredentialRequest in ProviderCreateCredentialRequest"));
            return request;
        }

        try {
            final String json = ((PublicKeyCreateOption)cReq.getData()).getRequestJson();
            Logger2.verbose("CreateCredentialReq", "createFromProvider requestJson=" + json);
            final RegisterRequest options = new RegisterRequest(new JSONObject(json));

            // Two origins are kept: the calling info's origin goes into the options, while the
            // caller's package name becomes the request's own origin at the end.
            final String origin = cReq.getCallingInfo().getOrigin();
            final byte[] clientDataHash = ((PublicKeyCreateOption)cReq.getData()).getClientDataHash();
            Logger2.info("CreateCredentialReq", "createFromProvider clientDataHash=" + ByteUtils.toHex(clientDataHash) + ",origin=" + origin);
            options.setOrigin(origin);
            options.setClientDatHash(clientDataHash);

            request.setRequestOptions(options);
        } catch (Exception e) {
            Logger2.error("CreateCredentialReq", "Create RequestOptions error.", e);
            // A bad JSON string or any failure while reading the option becomes PARAM_ERR, and the
            // request origin is then left unset.
            request.setError(new ErrorException(ErrorCode.PARAM_ERR, "Create RequestOptions error: " + e));
            return request;
        }
        request.setOrigin(cReq.getCallingInfo().getPackageName());
        return request;
    }

    public static CredentialRequest createPublicCreateRequest(Intent intent, String message) {
        final CredentialRequest request = new CreateCredentialRequest(intent);
        // JsonHelper parses the message here. When this is called from retrieveRequestFromPublic,
        // origin and source are set afterwards there.
        request.setRequestOptions(JsonHelper.fromJson(message, RegisterRequest.class));
        return request;
    }
}
