// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// reads the request the system put into a provider's intent and writes the reply or the error back into the
// result intent, under the framework's CredentialProviderService extras.
package credential.provider;

import android.content.Intent;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.service.credentials.CreateCredentialRequest;
import android.service.credentials.CredentialProviderService;
import android.service.credentials.GetCredentialRequest;

import credential.CredentialOption;
import credential.PublicKeyCreateOption;
import credential.PublicKeyCreateResponse;
import credential.PublicKeyGetOption;
import credential.PublicKeyGetResponse;
import credential.PublicKeyGetResult;
import credential.exception.CreateCredentialError;
import credential.exception.GetCredentialError;

import java.util.ArrayList;
import java.util.List;

public final class ProviderRequestHelper {
    private ProviderRequestHelper() {
    }

    /**
     * Null when the intent carries no create request. Public-key data comes back as a
     * PublicKeyCreateOption, any other data as its Bundle.
     */
    public static ProviderCreateRequest getCreateRequest(Intent intent) {
        CreateCredentialRequest request = intent.getParcelableExtra(
                CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST, CreateCredentialRequest.class);
        if (request == null) {
            return null;
        }
        Object data = CredentialOption.TYPE_PUBLIC_KEY_CREDENTIAL.equals(request.getType())
                ? new PublicKeyCreateOption(request.getData()) : request.getData();
        return new ProviderCreateRequest(request.getCallingAppInfo(), data);
    }

    public static ProviderGetRequest getGetRequest(Intent intent) {
        GetCredentialRequest request = intent.getParcelableExtra(
                CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST, GetCredentialRequest.class);
        if (request == null) {
            return null;
        }
        List<CredentialOption> options = new ArrayList<>();
        for (android.credentials.CredentialOption option : request.getCredentialOptions()) {
            options.add(CredentialOption.TYPE_PUBLIC_KEY_CREDENTIAL.equals(option.getType())
                    ? new PublicKeyGetOption(option.getCredentialRetrievalData())
                    : new CredentialOption(option.getType(), option.getCredentialRetrievalData()));
        }
        return new ProviderGetRequest(request.getCallingAppInfo(), options);
    }

    public static void setCreateResponse(Intent intent, PublicKeyCreateResponse response) {
        Bundle data = new Bundle();
        data.putString(PublicKeyCreateResponse.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON, response.getResponseJson());
        intent.putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, new CreateCredentialResponse(data));
    }

    public static void setGetResponse(Intent intent, PublicKeyGetResult result) {
        Bundle data = new Bundle();
        data.putString(PublicKeyGetResponse.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON, result.getCredential().getResponseJson());
        intent.putExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE,
                new GetCredentialResponse(new Credential(CredentialOption.TYPE_PUBLIC_KEY_CREDENTIAL, data)));
    }

    public static void setCreateException(Intent intent, CreateCredentialError error) {
        intent.putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION,
                new CreateCredentialException(error.getType(), error.getMessage()));
    }

    public static void setGetException(Intent intent, GetCredentialError error) {
        intent.putExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_EXCEPTION,
                new GetCredentialException(error.getType(), error.getMessage()));
    }
}
