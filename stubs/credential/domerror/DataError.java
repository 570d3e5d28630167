// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the DOM error DataError.
package credential.domerror;

import credential.dom.DomErrorType;

public final class DataError extends DomErrorType {
    public DataError() {
        super("androidx.credentials.TYPE_DATA_ERROR");
    }
}
