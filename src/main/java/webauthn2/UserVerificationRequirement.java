package webauthn2;

public enum UserVerificationRequirement {
    DISCOURAGED("discouraged"),
    PREFERRED("preferred"),
    REQUIRED("required");

    public final String value;

    UserVerificationRequirement(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static UserVerificationRequirement fromString(String value) throws UnsupportedUserVerificationException {
        for (UserVerificationRequirement requirement : values()) {
            if (requirement.value.equals(value)) {
                return requirement;
            }
        }
        throw new UnsupportedUserVerificationException(value);
    }

    public static class UnsupportedUserVerificationException extends ExtensionDescriptor.UnsupportedExtensionException {
        public UnsupportedUserVerificationException(String value) {
            super(String.format("UserVerificationRequirement %s not supported", value));
        }
    }
}
