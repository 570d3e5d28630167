// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// a create error of any type the caller names.
package credential.base;

import credential.exception.CreateCredentialError;

public abstract class CreateCredentialFailure extends CreateCredentialError {
    public CreateCredentialFailure(String type, CharSequence message) {
        super(type, message);
    }
}
