package credential.error;

import credential.base.CreateCredentialFailure;

/**
 * Credential creation error identified by a non-empty type string.
 */
public class CredentialTypeError extends CreateCredentialFailure {
    public static final Companion Companion = new Companion();

    public final String type;

    /**
     * @param type the type of this error, must not be empty
     * @throws IllegalArgumentException if {@code type} is empty
     */
    public CredentialTypeError(String type) {
        // Delegates with a null message, so the same empty-type check applies.
        this(type, null);
    }

    /**
     * @param type the type of this error, must not be empty
     * @param errorMessage the error message associated with this error
     * @throws IllegalArgumentException if {@code type} is empty
     */
    public CredentialTypeError(String type, CharSequence errorMessage) {
        super(type, errorMessage);
        this.type = type;
        // Runs after this.type is assigned because the overridden getType() reads that field and
        // would return null before it. A null type reaching this check throws
        // NullPointerException, not IllegalArgumentException.
        boolean type_not_empty = !getType().equals("");
        if(!type_not_empty){
            throw new IllegalArgumentException("type must not be empty");
        }

    }

    @Override
    public String getType() {
        return type;
    }



    /**
     * Companion of {@link CredentialTypeError}.
     */
    public static final class Companion {

        public Companion() {
        }
    }
}
