package exception;

/** A parameter that is missing or malformed. */
public class ParamException extends Exception {
    public ParamException(String message) {
        super(message);
    }
}
