package webauthn2;

public enum AuthenticatorAttachment {
    PLATFORM("platform"),
    CROSS_PLATFORM("cross-platform");
    
    public final String value;

    AuthenticatorAttachment(String value) {
        this.value = value;
    }

    @Override // java.lang.Enum
    public String toString() {
        return this.value;
    }

    /**
     * Exact, case-sensitive match, e.g. "cross-platform" gives CROSS_PLATFORM. An unknown value
     * throws, and null throws NullPointerException.
     */
    public static AuthenticatorAttachment fromValue(String value) throws UnsupportedAttachmentException {
        for (AuthenticatorAttachment attachment : values()) {
            if (value.equals(attachment.value)) {
                return attachment;
            }
        }
        throw new UnsupportedAttachmentException(value);
    }

    public static class UnsupportedAttachmentException extends Exception {
        public UnsupportedAttachmentException(String value) {
            super(String.format("Attachment %s not supported", value));
        }
    }
}
