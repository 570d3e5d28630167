// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the user cancelled the get.
package credential.exception;

public class GetCancelledError extends GetCredentialError {
    public GetCancelledError(CharSequence message) {
        super("android.credentials.GetCredentialException.TYPE_USER_CANCELED", message);
    }
}
