// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// no create option fits the request.
package credential.exception;

public class CreateUnsupportedTypeError extends CreateCredentialError {
    public CreateUnsupportedTypeError(CharSequence message) {
        super("android.credentials.CreateCredentialException.TYPE_NO_CREATE_OPTIONS", message);
    }
}
