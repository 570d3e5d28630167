package webauthn2;

/**
 * Holds the error a request raises for an extension value it cannot use.
 */
public final class ExtensionDescriptor {
    private ExtensionDescriptor() {
    }

    public static class UnsupportedExtensionException extends Exception {
        public UnsupportedExtensionException(String message) {
            super(message);
        }
    }
}
