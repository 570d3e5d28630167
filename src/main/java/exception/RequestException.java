package exception;

/** An HTTP request that failed: by an exception, or by a response code other than success. */
public class RequestException extends Exception {
    public RequestException(Exception cause) {
        super(cause);
    }

    public RequestException(int httpCode, String message) {
        super(message + " (" + httpCode + ")");
    }
}
