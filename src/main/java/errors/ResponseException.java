package errors;

/**
 * The trusted app answered a failing status; the code is the result code made from it.
 */
public class ResponseException extends Exception {
    private final int code;

    public ResponseException(int code) {
        super("response code " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
