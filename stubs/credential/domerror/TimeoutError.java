// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the DOM error TimeoutError.
package credential.domerror;

import credential.dom.DomErrorType;

public final class TimeoutError extends DomErrorType {
    public TimeoutError() {
        super("androidx.credentials.TYPE_TIMEOUT_ERROR");
    }
}
