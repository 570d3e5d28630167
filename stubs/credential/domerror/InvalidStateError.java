// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the DOM error InvalidStateError.
package credential.domerror;

import credential.dom.DomErrorType;

public final class InvalidStateError extends DomErrorType {
    public InvalidStateError() {
        super("androidx.credentials.TYPE_INVALID_STATE_ERROR");
    }
}
