// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// a get error of any type the caller names.
package credential.base;

import credential.exception.GetCredentialError;

public abstract class GetCredentialFailure extends GetCredentialError {
    public GetCredentialFailure(String type, CharSequence message) {
        super(type, message);
    }
}
