package errors;

/**
 * The trusted-UI session failed.
 */
public class SessionException extends Exception {
}
