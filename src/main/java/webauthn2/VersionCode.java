package webauthn2;

/**
 * PublicKeyCredentialType: the only credential type WebAuthn defines.
 */
public enum VersionCode {
    PUBLIC_KEY("public-key");

    public final String value;

    VersionCode(String value) {
        this.value = value;
    }

    public static VersionCode fromString(String value) throws UnsupportedVersionException {
        for (VersionCode type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new UnsupportedVersionException(value);
    }

    @Override
    public String toString() {
        return value;
    }

    public static class UnsupportedVersionException extends Exception {
        public UnsupportedVersionException(String value) {
            super(String.format("Credential type %s not supported", value));
        }
    }
}
