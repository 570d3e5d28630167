// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// a create failure of no known kind.
package credential.exception;

public class CreateUnknownError extends CreateCredentialError {
    public CreateUnknownError(CharSequence message) {
        super("android.credentials.CreateCredentialException.TYPE_UNKNOWN", message);
    }
}
