package webauthn2;

/**
 * COSE algorithm identifiers; ECDH is the key agreement algorithm of the CTAP2 PIN protocol.
 */
public enum CoseAlgorithm {
    ES256(-7),
    EdDSA(-8),
    ECDH(-25),
    ES384(-35),
    ES512(-36),
    PS256(-37),
    RS256(-257);

    private final int value;

    CoseAlgorithm(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value returns null.
     */
    public static CoseAlgorithm fromValue(int value) {
        for (CoseAlgorithm algorithm : values()) {
            if (algorithm.value == value) {
                return algorithm;
            }
        }
        return null;
    }

    /**
     * An unknown or null name returns null.
     */
    public static CoseAlgorithm fromName(String name) {
        for (CoseAlgorithm algorithm : values()) {
            if (algorithm.name().equals(name)) {
                return algorithm;
            }
        }
        return null;
    }
}
