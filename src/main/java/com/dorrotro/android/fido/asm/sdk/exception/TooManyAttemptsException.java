package com.dorrotro.android.fido.asm.sdk.exception;

/**
 * An exception for too many attempts.
 */
public class TooManyAttemptsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must catch or declare it; it carries only a message.
	 */
	public TooManyAttemptsException(String message) {
		super(message);
	}
}
