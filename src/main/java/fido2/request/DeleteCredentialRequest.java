package fido2.request;

import android.content.Intent;

import webauthn.DeleteRequest;

import app.util.JsonHelper;

public class DeleteCredentialRequest extends CredentialRequest {

    public DeleteCredentialRequest(Intent intent) {
        super(intent);
    }

    /**
     * Parses the message JSON as a DeleteRequest. A message that gives no options leaves them
     * null.
     */
    public static CredentialRequest createDeleteRequest(Intent intent, String message) {
        final CredentialRequest request = new DeleteCredentialRequest(intent);
        request.setRequestOptions(JsonHelper.fromJson(message, DeleteRequest.class));
        return request;
    }
}
