/*
 * A checked exception tied to one ASMError.Error, whose message is built from that error's text.
 */
package com.dorrotro.android.fido.asm.sdk.exception;

public class ASMException extends Exception {

	private static final long serialVersionUID = 1L;

	private String mDetails;
	private ASMError.Error mError;

	public ASMException(ASMError.Error error) {
		super(error.text());
		mError = error;
	}

	public ASMException(ASMError.Error error, String details) {
		// FAILURE with "timeout" gives "Failure (timeout)", and null details give just "Failure".
		super(error.text() + (details != null ? (" (" + details + ")") : ""));
		mError = error;
		mDetails = details;
	}

	public ASMError.Error error() { return mError; }

	public String getDetails() { return mDetails; }

	/**
	 * Changes only getDetails, not the message already built, and returns this for chaining.
	 */
	public ASMException setDetails(String details) {
		mDetails = details;
		return this;
	}
}
