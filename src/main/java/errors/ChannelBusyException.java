package errors;

/**
 * No trusted-UI service or app information is there to carry the call.
 */
public class ChannelBusyException extends Exception {
    public ChannelBusyException(String message) {
        super(message);
    }
}
