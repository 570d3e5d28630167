// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the DOM error EncodingError.
package credential.domerror;

import credential.dom.DomErrorType;

public final class EncodingError extends DomErrorType {
    public EncodingError() {
        super("androidx.credentials.TYPE_ENCODING_ERROR");
    }
}
