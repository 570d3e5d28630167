// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// a get failure of no known kind.
package credential.exception;

public class GetUnknownError extends GetCredentialError {
    public GetUnknownError(CharSequence message) {
        super("android.credentials.GetCredentialException.TYPE_UNKNOWN", message);
    }
}
