// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// get is not supported here.
package credential.exception;

public class GetNotSupportedError extends GetCredentialError {
    public GetNotSupportedError(CharSequence message) {
        super("androidx.credentials.TYPE_GET_CREDENTIAL_UNSUPPORTED_EXCEPTION", message);
    }
}
