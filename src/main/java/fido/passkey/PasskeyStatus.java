/*
 * Status codes held as single bytes; toInt gives the int form that PasskeyException and
 * PasskeySuccessResult store.
 */
package fido.passkey;

import app.util.ByteUtils;

public enum PasskeyStatus {

    SUCCESS((byte) 0x00),
    NOT_SUPPORT((byte) 0x01),
    NOT_PERMISSION((byte) 0x02),
    ERR_PARAMETER((byte) 0x03),
    ERR_TA_DATA((byte) 0x04),
    ERR_ENCODING((byte) 0x05),
    ERR_UNKNOWN((byte) 0x06),
    /**
     * (byte) 0xF0 is -16, the only negative value here; its int form depends on how byteToInt
     * widens it.
     */
    SUBPACKAGE((byte) 0xF0);

    public final byte value;

    PasskeyStatus(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    public int toInt() {
        return ByteUtils.byteToInt(value);
    }
}
