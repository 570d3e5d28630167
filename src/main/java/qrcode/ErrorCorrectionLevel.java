package qrcode;

public enum ErrorCorrectionLevel {

    /**
     * Declaration order differs from the two-bit codes. BY_BITS maps a code back, e.g. code 3
     * gives Q.
     */
    L(0x1),
    M(0x0),
    Q(0x3),
    H(0x2);

    private final int bits;

    ErrorCorrectionLevel(int bits) {
        this.bits = bits;
    }

    /**
     * @return the value of the field bits.
     */
    public int getBits() {
        return bits;
    }

    // Levels indexed by their two-bit encoding
    public static final ErrorCorrectionLevel[] BY_BITS = { M, L, H, Q };

}
