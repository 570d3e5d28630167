/*
 * An unchecked exception holding only a message, so methods can throw it without declaring it.
 */
package com.dorrotro.android.fido.asm.sdk.exception;

/**
 * The matcher implementation error exception.
 */
@SuppressWarnings("WeakerAccess")
public final class MatcherAssertionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MatcherAssertionException(String message) {
        super(message);
    }
}
