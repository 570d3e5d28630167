package errors;

/**
 * The trusted-UI service is busy; the code is the service's answer.
 */
public class BusyException extends Exception {
    private final int code;

    public BusyException(String message, int code) {
        super(message + ": " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
