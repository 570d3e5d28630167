// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the result of a get, holding the credential returned.
package credential;

public class PublicKeyGetResult {
    private final PublicKeyGetResponse credential;

    public PublicKeyGetResult(PublicKeyGetResponse credential) {
        this.credential = credential;
    }

    public PublicKeyGetResponse getCredential() {
        return credential;
    }
}
