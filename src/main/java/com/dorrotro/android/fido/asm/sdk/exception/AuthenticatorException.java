/*
 * A checked exception for kernel failures that may carry a StatusCode wrapping an int. Only the
 * StatusCode constructor stores it, so getStatusCode returns null after the other constructors.
 */
package com.dorrotro.android.fido.asm.sdk.exception;

/**
 * An exception thrown from methods of IAuthenticatorKernel.
 */
@SuppressWarnings("WeakerAccess")
public class AuthenticatorException extends Exception{

    public static class StatusCode {
        private int mStatus;

        public StatusCode(int status) {
            mStatus = status;
        }

        public int getStatus() {
            return mStatus;
        }
    }
	
	private static final long serialVersionUID = 1L;
	
	private StatusCode mStatusCode;
	
	public AuthenticatorException() {
		super();
	}
	
	public AuthenticatorException(StatusCode statusCode) {
		// StatusCode has no toString override, so the message is the default class name and hash,
		// not the status number.
		super(statusCode.toString());
		mStatusCode = statusCode;
	}
	
	public AuthenticatorException(String detailMessage) {
		super(detailMessage);
	}
	
	public AuthenticatorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public AuthenticatorException(Throwable throwable) {
		super(throwable);
	}
	
	public StatusCode getStatusCode() { return mStatusCode; }
}
