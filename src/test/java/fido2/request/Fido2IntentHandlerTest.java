package fido2.request;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.SigningInfo;
import android.credentials.CreateCredentialException;
import android.os.Bundle;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.CreateCredentialRequest;
import android.service.credentials.CredentialProviderService;

import fido.client.api.RequestSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Provider intents the factories cannot read get the provider's error reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Fido2IntentHandlerTest {
    private static final String PKG = "com.example.rp";

    @Test
    public void malformedOrMissingProviderRequestGetsTheErrorReply() {
        Bundle data = new Bundle();
        data.putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", "{\"rp\":[");
        data.putByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH", new byte[32]);
        Intent malformed = new Intent().putExtra("operation", "reg").putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST,
                new CreateCredentialRequest(new CallingAppInfo(PKG, new SigningInfo()),
                        "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", data));
        assertNotNull(errorReply(Fido2IntentHandler.retrieveRequest(RequestSource.PROVIDER, malformed, PKG))
                .getSerializableExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION, CreateCredentialException.class));

        Intent noRequest = new Intent().putExtra("operation", "sign");
        assertNotNull(errorReply(Fido2IntentHandler.retrieveRequest(RequestSource.PROVIDER, noRequest, PKG))
                .getSerializableExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_EXCEPTION, Exception.class));
    }

    private Intent errorReply(CredentialRequest request) {
        assertNotNull(request.getError());
        return request.makeResponseException(request.getError());
    }
}
