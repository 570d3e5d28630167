/*
 * Checked exception holding an int error code, given directly or taken from a PasskeyStatus
 * through toInt(), with an optional detail message; the code cannot change after construction.
 */
package fido.passkey;

import androidx.annotation.NonNull;

public class PasskeyException extends Exception {

    public final int errorCode;

    public PasskeyException(int errorCode) {
        this.errorCode = errorCode;
    }

    public PasskeyException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public PasskeyException(@NonNull PasskeyStatus status) {
        // A null status throws NullPointerException here.
        this(status.toInt());
    }

    public PasskeyException(@NonNull PasskeyStatus status, String detailMessage) {
        super(detailMessage);
        this.errorCode = status.toInt();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
