// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the DOM error AbortError.
package credential.domerror;

import credential.dom.DomErrorType;

public final class AbortError extends DomErrorType {
    public AbortError() {
        super("androidx.credentials.TYPE_ABORT_ERROR");
    }
}
