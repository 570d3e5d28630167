// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the DOM error ConstraintError.
package credential.domerror;

import credential.dom.DomErrorType;

public final class ConstraintError extends DomErrorType {
    public ConstraintError() {
        super("androidx.credentials.TYPE_CONSTRAINT_ERROR");
    }
}
