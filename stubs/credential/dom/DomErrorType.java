// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// a WebAuthn DOM error, named by its type.
package credential.dom;

public abstract class DomErrorType {
    private final String type;

    public DomErrorType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
