package fido2.request;

import android.annotation.SuppressLint;
import android.content.Intent;

import webauthn.ErrorCode;
import webauthn.QueryRequest;

import fido.client.api.ErrorException;

import org.json.JSONObject;

import credential.CredentialOption;
import credential.PublicKeyGetOption;

import credential.provider.ProviderGetRequest;
import credential.provider.ProviderRequestHelper;

import app.util.JsonHelper;
import app.util.Logger2;

/**
 * Query request: lists the credentials stored for an rpId. Provider callers send it as a get
 * request, privileged callers as message JSON.
 */
@SuppressLint("NewApi")
public final class QueryCredentialRequest extends CredentialRequest {

    public QueryCredentialRequest(Intent intent) {
        super(intent);
    }

    /**
     * Failures are stored with setError and the request is returned; nothing is thrown. The last
     * public-key option is used.
     */
    public static CredentialRequest createQueryRequest(final Intent intent) {
        final QueryCredentialRequest request = new QueryCredentialRequest(intent);
        final ProviderGetRequest cReq = ProviderRequestHelper.getGetRequest(intent);
        if (cReq == null) {
            request.setError(new ErrorException(ErrorCode.PARAM_ERR, "ProviderGetCredentialRequest not fond in RequestIntent"));
            return request;
        }

        PublicKeyGetOption option = null;
        for (CredentialOption o : cReq.getOptions()) {
            if (o instanceof PublicKeyGetOption) {
                option = (PublicKeyGetOption) o;
            }
        }
        if (option == null) {
            request.setError(new ErrorException(ErrorCode.PARAM_ERR, "GetPublicKeyCredentialOption not fond in ProviderGetCredentialRequest"));
            return request;
        }

        try {
            final String json = option.getRequestJson();
            Logger2.verbose("QueryCredentialReq", "createFromProvider requestJson=" + json);
            final QueryRequest options = new QueryRequest(new JSONObject(json));
            options.setOrigin(cReq.getCallingInfo().getOrigin());
            options.setClientDatHash(option.getClientDataHash());
            request.setRequestOptions(options);
        } catch (Exception e) {
            Logger2.error("QueryCredentialReq", "Create RequestOptions error.", e);
            request.setError(new ErrorException(ErrorCode.PARAM_ERR, "Create RequestOptions error : " + e));
            return request;
        }

        request.setOrigin(cReq.getCallingInfo().getPackageName());
        return request;
    }

    /**
     * The message JSON holds the options. Origin and source are set by Fido2IntentHandler.
     */
    public static CredentialRequest createPublicQueryRequest(Intent intent, String message) {
        final CredentialRequest request = new QueryCredentialRequest(intent);
        request.setRequestOptions(JsonHelper.fromJson(message, QueryRequest.class));
        return request;
    }
}
