package webauthn2;

/**
 * Holds the error a request raises for a trusted-UI setting it cannot use.
 */
public final class TuiConfig {
    private TuiConfig() {
    }

    public static class UnsupportedTuiException extends Exception {
        public UnsupportedTuiException(String message) {
            super(message);
        }
    }
}
