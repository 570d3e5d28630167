// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the DOM error SecurityError.
package credential.domerror;

import credential.dom.DomErrorType;

public final class SecurityError extends DomErrorType {
    public SecurityError() {
        super("androidx.credentials.TYPE_SECURITY_ERROR");
    }
}
