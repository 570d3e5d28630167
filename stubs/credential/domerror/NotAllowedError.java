// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the DOM error NotAllowedError.
package credential.domerror;

import credential.dom.DomErrorType;

public final class NotAllowedError extends DomErrorType {
    public NotAllowedError() {
        super("androidx.credentials.TYPE_NOT_ALLOWED_ERROR");
    }
}
