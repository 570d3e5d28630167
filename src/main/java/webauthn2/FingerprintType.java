package webauthn2;

/**
 * User verification methods as the uvm extension reports them.
 */
public enum FingerprintType {
    FINGERPRINT_INTERNAL(2);

    private final int value;

    FingerprintType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
