package credential.error;

import credential.dom.DomErrorType;

/**
 * Error for creating a public key credential that carries a DOM error. Its type is
 * "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/" followed by the type of the DOM error.
 */
public final class CreatePublicKeyCredentialException extends CredentialTypeError {
    public static final Companion Companion = new Companion();

    /** The DOM error behind this exception. */
    public final DomErrorType domError;

    /**
     * Constructs a {@link CreatePublicKeyCredentialException} without an error message.
     *
     * @param domError the DOM error of the failed creation
     */
    public CreatePublicKeyCredentialException(DomErrorType domError) {
        // Delegates with a null message; the type is still built from domError.
        this(domError, null);
    }

    /**
     * Constructs a {@link CreatePublicKeyCredentialException}.
     *
     * @param domError  the DOM error of the failed creation
     * @param errorMessage the error message associated with this error
     */
    public CreatePublicKeyCredentialException(DomErrorType domError, CharSequence errorMessage) {
        // The type is this fixed prefix plus domError.getType(). A null domError throws
        // NullPointerException here. The prefix is never empty, so the superclass's empty-type
        // check always passes.
        super("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/"
                + domError.getType(), errorMessage);
        // Set after super returns, so the superclass constructor cannot read it.
        this.domError = domError;
    }


    /**
     * Companion of {@link CreatePublicKeyCredentialException}.
     */
    public static final class Companion {


        public Companion() {
        }
    }
}
