package webauthn2;

public enum AttestationConveyancePreference {
    NONE("none"),
    INDIRECT("indirect"),
    DIRECT("direct");
    
    public final String value;

    AttestationConveyancePreference(String value) {
        this.value = value;
    }

    @Override // java.lang.Enum
    public String toString() {
        return this.value;
    }

    /**
     * Exact, case-sensitive match, e.g. "direct" gives DIRECT. An unknown value throws, and null
     * throws NullPointerException.
     */
    public static AttestationConveyancePreference fromValue(String value) throws UnsupportedPreferenceException {
        for (AttestationConveyancePreference preference : values()) {
            if (value.equals(preference.value)) {
                return preference;
            }
        }
        throw new UnsupportedPreferenceException(value);
    }

    public static class UnsupportedPreferenceException extends Exception {
        public UnsupportedPreferenceException(String value) {
            super(String.format("AttestationConveyancePreference %s not supported", value));
        }
    }
}
