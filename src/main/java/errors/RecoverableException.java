package errors;

/**
 * The session could not be opened this time; one more attempt may succeed.
 */
public class RecoverableException extends Exception {
}
