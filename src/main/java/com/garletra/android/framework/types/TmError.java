/*
 * Maps integer status codes to a fixed set of enum constants, each of which keeps its numeric code
 * and display text in an ErrorInfo holder. The static get method turns a raw code back into its
 * constant.
 */
package com.garletra.android.framework.types;

public class TmError {

	/**
	 * Scans values() in declaration order and returns the first constant whose code matches, or
	 * null when none does. For example, get(7) returns NOT_IN_WHITELIST and get(99) returns null.
	 */
	public static Error get(int code) {
		Error e = null;
		Error[] errors = Error.values();

		for (int i = 0; i < errors.length; i++)
			if (errors[i].code() == code) {
				e = errors[i];
				break;
			}

		return e;
	}

	public enum Error {
		SUCCESS(new ErrorInfo(0, "Success")), FAILURE(new ErrorInfo(1,
				"Failure")), CANCELED(new ErrorInfo(2, "Canceled")), NOT_SUPPORTED(
				new ErrorInfo(3, "Not_supported")), BAD_TOKEN(new ErrorInfo(4,
				"Token_Not_Available")), NOT_REGISTERED(new ErrorInfo(5,
				"Token_Not_Registered")), TRANSACTION_MODIFIED(new ErrorInfo(6,
				"Transaction_Modified")), NOT_IN_WHITELIST(new ErrorInfo(7,
				"Not_In_Whitelist")), SERVICE_UNAVAILABLE(new ErrorInfo(8,
				"Service Unavailable")), 
				NO_MATCH(new ErrorInfo(9,	"NO_MATCH")),
				UPDATE(new ErrorInfo(10,	"UPDATE")),
				CHANGE_TOKEN(new ErrorInfo(11,	"CHANGE_TOKEN")),
				INVALID_MESSAGE(new ErrorInfo(12,	"Invalid Message")),
				UNTRUSTED_FACETID(new ErrorInfo(13,	"Untrusted FacetID"));

		private ErrorInfo info;

		/**
		 * Each constant reads its code and text from this holder through code() and text().
		 */
		private Error(ErrorInfo info) {
			this.info = info;
		}

		public final int code() {
			return this.info.code;
		}

		public final String text() {
			return this.info.text;
		}
	}

	public static final class ErrorInfo {
		public int code;
		public String text;

		public ErrorInfo(int _code, String _text) {
			code = _code;
			text = _text;
		}
	}

}
