// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the user cancelled the create.
package credential.exception;

public class CreateCancelledError extends CreateCredentialError {
    public CreateCancelledError(CharSequence message) {
        super("android.credentials.CreateCredentialException.TYPE_USER_CANCELED", message);
    }
}
