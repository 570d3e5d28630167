/*
 * Lists authenticator kinds, each tied to a one-byte code that getCode returns. The codes do not
 * follow declaration order, so ordinal() does not match them.
 */
package tee.communicator;

public enum AuthenticatorType {
    DEFAULT((byte) 0),
    PASSKEY((byte) 15),
    DEFAULT_FACE((byte) 8),
    DEVICE_ID((byte) 1),
    DEVICE_ID_CERT((byte) 9),
    CERTIFICATE_FINGER_TEE((byte) 2),
    CERTIFICATE_FINGER_SE((byte) 3),
    CERTIFICATE_PIN_TEE((byte) 4),
    CERTIFICATE_PIN_SE((byte) 5),
    CERTIFICATE_FACE_TEE((byte) 6),
    CERTIFICATE_FACE_SE((byte) 7);

    public final byte code;

    private AuthenticatorType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return this.code;
    }
}
