/*
 * Builds sign requests from an incoming intent and turns the result back into a reply intent. The
 * provider factory picks the public-key option out of the provider get request and parses its JSON
 * into a SignRequest. It then adds the origin and client data hash, and may pin one credential
 * through a descriptor taken from the uniqueId extra. The public factory parses a message string
 * instead. The two overrides build provider-format get replies only for the PROVIDER source and
 * return null otherwise, leaving the base class to build its default intent.
 */
package fido2.request;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;

import webauthn.ClientResponse;
import webauthn.ErrorCode;
import webauthn.SignRequest;

import webauthn2.CredentialDescriptor;
import webauthn2.DescriptorType;

import fido.client.api.ErrorException;
import fido.client.api.RequestSource;

import org.json.JSONObject;

import credential.CredentialOption;
import credential.PublicKeyGetOption;
import credential.PublicKeyGetResponse;
import credential.PublicKeyGetResult;

import credential.provider.ProviderGetRequest;
import credential.provider.ProviderRequestHelper;

import app.util.ByteUtils;
import app.util.JsonHelper;
import app.util.Logger2;
import app.support.GlobalCacheManager;

@SuppressLint("NewApi")
public final class GetCredentialRequest extends CredentialRequest {

    @Override
    public Intent onResponseSuccess(ClientResponse authenticatorResponse) {
        Logger2.info("GetCredentialReq", "onResponseSuccess " + source);
        // Only provider requests get a provider-format reply. For other sources, null makes the
        // base class use Fido2IntentHandler.createResponseIntent.
        if (RequestSource.PROVIDER == source) {
            if (authenticatorResponse == null) {
                // This goes through makeResponseException, so the reply is a provider-format
                // authenticate error rather than a generic one.
                return makeResponseException(new ErrorException(ErrorCode.UNKNOWN, "Make response intent error : AuthenticatorResponse is null"));
            }
            try {
                // Cached credentials are cleared before the reply is built, and on the error path
                // too.
                GlobalCacheManager.getInstance().clearCredentials();
                final Intent intent = new Intent();
                final PublicKeyGetResponse response = new PublicKeyGetResponse(authenticatorResponse.toJson());
                Logger2.info("GetCredentialReq", "responseJson:" + response.getResponseJson());
                // The response is wrapped in a PublicKeyGetResult before it is stored in the
                // intent.
                ProviderRequestHelper.setGetResponse(intent, new PublicKeyGetResult(response));
                return intent;
            } catch (Exception e) {
                return makeResponseException(new ErrorException(ErrorCode.UNKNOWN, "Make response intent error : " + e));
            }
        }
        return null;
    }

    @Override
    public Intent onResponseException(Exception ex) {
        Logger2.warning("GetCredentialReq", "onResponseException " + source);
        if (RequestSource.PROVIDER == source) {
            GlobalCacheManager.getInstance().clearCredentials();
            // ResponseIntents maps the exception to a get-credential error stored in a new intent.
            return ResponseIntents.createAuthenticateErrorIntent(ex);
        }
        return null;
    }

    public GetCredentialRequest(final Intent intent) {
        super(intent);
    }

    @SuppressLint("RestrictedApi")
    public static CredentialRequest createGetRequest(final Intent intent) {
        // Declared as GetCredentialRequest rather than the base type so that setDescriptor can be
        // called below.
        final GetCredentialRequest request = new GetCredentialRequest(intent);
        final ProviderGetRequest cReq = ProviderRequestHelper.getGetRequest(intent);
        if (cReq == null) {
            request.setError(new ErrorException(ErrorCode.PARAM_ERR, "ProviderGetCredentialRequest not fond in RequestIntent"));
            return request;
        }

        PublicKeyGetOption option = null;
        // Every option is logged. If several are PublicKeyGetOption, the last one wins.
        for (CredentialOption o : cReq.getOptions()) {
            Logger2.info("GetCredentialReq", "createFromProvider option=" + o);
            if (o instanceof PublicKeyGetOption) {
                option = (PublicKeyGetOption) o;
            }
        }
        if (option == null) {
            request.setError(new ErrorException(ErrorCode.PARAM_ERR, "GetPublicKeyCredentialOption not fond in ProviderCreateCredentialRequest"));
            return request;
        }

        try {
            final String json = option.getRequestJson();
            Logger2.verbose("GetCredentialReq", "createFromProvider requestJson=" + json);
            // Parsing comes first, so a bad JSON string fails before any descriptor is set.
            final SignRequest options = new SignRequest(new JSONObject(json));

            final String uniqueId = intent.getStringExtra("uniqueId");
            Logger2.info("GetCredentialReq", "createFromProvider credId=" + uniqueId);
            // An absent or empty uniqueId leaves the descriptor null. If ByteUtils.decode throws,
            // the catch below turns it into PARAM_ERR.
            if (!TextUtils.isEmpty(uniqueId)) {
                request.setDescriptor(new CredentialDescriptor(DescriptorType.PUBLIC_KEY, ByteUtils.decode(uniqueId)));
            }

            final String origin = cReq.getCallingInfo().getOrigin();
            final byte[] clientDataHash = option.getClientDataHash();
            Logger2.info("GetCredentialReq", "createFromProvider clientDataHash=" + ByteUtils.toHex(clientDataHash) + ",origin=" + origin);
            // The calling info's origin goes into the options, while the caller's package name
            // becomes the request origin at the end.
            options.setOrigin(origin);
            options.setClientDatHash(clientDataHash);

            request.setRequestOptions(options);
        }
        catch (Exception e) {
            Logger2.error("GetCredentialReq","Create RequestOptions error.", e);
            // On failure the request keeps any descriptor already set but gets no options and no
            // origin.
            request.setError(new ErrorException(ErrorCode.PARAM_ERR, "Create RequestOptions error : " + e));
            return request;
        }

        request.setOrigin(cReq.getCallingInfo().getPackageName());
        return request;
    }

    public static CredentialRequest createPublicGetRequest(Intent intent, String message) {
        final CredentialRequest request = new GetCredentialRequest(intent);
        request.setRequestOptions(JsonHelper.fromJson(message, SignRequest.class));
        return request;
    }

    /**
     * Only the provider factory sets this. It stays null when no uniqueId was given and for public
     * requests.
     */
    public CredentialDescriptor descriptor;

    public CredentialDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(CredentialDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
