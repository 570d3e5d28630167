package errors;

/**
 * A trusted-UI service call answered a non-zero code.
 */
public class CommandException extends Exception {
    private final int code;

    public CommandException(String message, int code) {
        super(message + ": " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
