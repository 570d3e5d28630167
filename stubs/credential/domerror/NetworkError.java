// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the DOM error NetworkError.
package credential.domerror;

import credential.dom.DomErrorType;

public final class NetworkError extends DomErrorType {
    public NetworkError() {
        super("androidx.credentials.TYPE_NETWORK_ERROR");
    }
}
