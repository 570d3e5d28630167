/*
 * Checked exception that carries a webauthn ErrorCode and an optional message; PrivilegedClient
 * turns it into a failure response.
 */
package fido.client.api;

import webauthn.ErrorCode;

public class ErrorException extends Exception {

    public final ErrorCode error;

    public ErrorException(ErrorCode errorCode) {
        super();
        this.error = errorCode;
    }

    public ErrorException(ErrorCode error, String message) {
        super(message);
        this.error = error;
    }

    public ErrorCode getError() {
        return error;
    }
}
