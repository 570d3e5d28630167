package webauthn2;

/**
 * The credential type as the passkey authenticator names it.
 */
public enum CredentialType {
    PUBLIC_KEY(VersionCode.PUBLIC_KEY);

    public final VersionCode type;

    CredentialType(VersionCode type) {
        this.type = type;
    }
}
