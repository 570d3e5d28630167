/*
 * Status codes, each carrying a fixed byte value exposed through code and getCode. The values are
 * set explicitly rather than taken from the ordinal, so reordering the constants does not change
 * them, and the values are not contiguous.
 */
package webauthn;

public enum ErrorCode {
    OK((byte) 0),
    NOT_SUPPORTED((byte) 1),
    UNKNOWN((byte) 2),
    CANCEL((byte) 3),
    TIMEOUT((byte) 5),
    PARAM_ERR((byte) 6),
    TRANSPORTS_EMPTY((byte) 7),
    OTHER((byte) 127),
    /**
     * As a signed byte this is negative; read as an unsigned byte it equals 240.
     */
    SUBPACKAGE((byte) -16),
    NOT_SUPPORTED_ERR((byte) 9),
    INVALID_STATE_ERR((byte) 11),
    SECURITY_ERR((byte) 18),
    NETWORK_ERR((byte) 19),
    ABORT_ERR((byte) 20),
    ENCODING_ERR((byte) 27),
    CONSTRAINT_ERR((byte) 29),
    DATA_ERR((byte) 30),
    NOT_ALLOWED_ERR((byte) 35),
    ATTESTATION_NOT_PRIVATE_ERR((byte) 36);

    public final byte code;

    ErrorCode(final byte errorCode) {
        this.code = errorCode;
    }

    public byte getCode() {
        return this.code;
    }
}
