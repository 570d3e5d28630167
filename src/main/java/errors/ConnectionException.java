package errors;

/**
 * The session was asked for without user info or its signature.
 */
public class ConnectionException extends Exception {
}
