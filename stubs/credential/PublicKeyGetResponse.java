// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the public-key credential a get returns: the WebAuthn authentication response JSON.
package credential;

public class PublicKeyGetResponse {
    public static final String BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON";

    private final String responseJson;

    public PublicKeyGetResponse(String responseJson) {
        this.responseJson = responseJson;
    }

    public String getResponseJson() {
        return responseJson;
    }
}
