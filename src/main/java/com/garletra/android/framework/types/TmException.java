package com.garletra.android.framework.types;

/**
 * Unchecked, because it is thrown from methods that declare nothing.
 */
public class TmException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private TmError.Error mError;

	public TmException(TmError.Error error) {
		super(error.text());
		mError = error;
	}

	public TmException(TmError.Error error, String details) {
		super(error.text() + (details != null ? (" (" + details + ")") : ""));
		mError = error;
	}

	public TmError.Error error() { return mError; }
}
