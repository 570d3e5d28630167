package executor;

/**
 * Handle on a running query that its caller can stop.
 */
public interface Cancellable {
    void cancel();
}
