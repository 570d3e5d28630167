// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the public-key option of a get request: the WebAuthn request JSON and the caller's client data hash.
package credential;

import android.os.Bundle;

public class PublicKeyGetOption extends CredentialOption {
    public PublicKeyGetOption(Bundle data) {
        super(TYPE_PUBLIC_KEY_CREDENTIAL, data);
    }

    public String getRequestJson() {
        return getData().getString(BUNDLE_KEY_REQUEST_JSON);
    }

    public byte[] getClientDataHash() {
        return getData().getByteArray(BUNDLE_KEY_CLIENT_DATA_HASH);
    }
}
