// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// create is not supported here.
package credential.exception;

public class CreateNotSupportedError extends CreateCredentialError {
    public CreateNotSupportedError(CharSequence message) {
        super("androidx.credentials.TYPE_CREATE_CREDENTIAL_UNSUPPORTED_EXCEPTION", message);
    }
}
