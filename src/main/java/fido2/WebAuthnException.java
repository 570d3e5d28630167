/*
 * Exception carrying a numeric WebAuthn error code beside an optional message. Byte codes pass
 * through ByteUtils.toUnsignedInt before being stored, while int codes are kept as given. toString
 * appends the code as (code=N) to the usual exception text.
 */
package fido2;

import app.util.ByteUtils;

import java.util.Locale;

public class WebAuthnException extends Exception{
    public final int errorCode;

    public WebAuthnException(byte errorCode) {
        this.errorCode = ByteUtils.toUnsignedInt(errorCode);
    }

    public WebAuthnException(byte errorCode, String message) {
        super(message);
        this.errorCode = ByteUtils.toUnsignedInt(errorCode);
    }

    public WebAuthnException(int errorCode) {
        this.errorCode = errorCode;
    }

    public WebAuthnException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + String.format(Locale.getDefault(), "(code=%1$d)", this.errorCode);
    }
}
