// Stand-in for the credential-provider library (androidx.credentials, an AAR that is not on the class path):
// the error a provider returns for a failed get; ProviderRequestHelper hands its type and message to the framework.
package credential.exception;

public abstract class GetCredentialError extends Exception {
    private final String type;

    public GetCredentialError(String type, CharSequence message) {
        super(message != null ? message.toString() : null);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
