package webauthn2;

public enum ResidentKeyRequirement {
    DISCOURAGED("discouraged"),
    PREFERRED("preferred"),
    REQUIRED("required");

    public final String value;

    ResidentKeyRequirement(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static ResidentKeyRequirement fromString(String value) throws UnsupportedResidentKeyException {
        for (ResidentKeyRequirement requirement : values()) {
            if (requirement.value.equals(value)) {
                return requirement;
            }
        }
        throw new UnsupportedResidentKeyException(value);
    }

    public static class UnsupportedResidentKeyException extends TuiConfig.UnsupportedTuiException {
        public UnsupportedResidentKeyException(String value) {
            super(String.format("ResidentKeyRequirement %s not supported", value));
        }
    }
}
