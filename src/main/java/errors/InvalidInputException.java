package errors;

/**
 * A command was sent without data.
 */
public class InvalidInputException extends Exception {
}
