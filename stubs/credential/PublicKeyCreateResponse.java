// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the reply to a public-key create: the WebAuthn registration response JSON.
package credential;

public class PublicKeyCreateResponse {
    public static final String BUNDLE_KEY_REGISTRATION_RESPONSE_JSON = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON";

    private final String responseJson;

    public PublicKeyCreateResponse(String responseJson) {
        this.responseJson = responseJson;
    }

    public String getResponseJson() {
        return responseJson;
    }
}
