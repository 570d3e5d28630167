package credential.error;

import credential.base.GetCredentialFailure;

/**
 * Credential retrieval error identified by a non-empty type string.
 */
public class CredentialTypeFailure extends GetCredentialFailure {
    public static final Companion Companion = new Companion();

    public final String type;

    @Override
    public String getType() {
        return type;
    }

    /**
     * @param type the type of this error, must not be empty
     * @throws IllegalArgumentException if {@code type} is empty
     */
    public CredentialTypeFailure(String type) {
        // Delegates with a null message, so the same empty-type check applies.
        this(type, null);
    }

    /**
     * @param type the type of this error, must not be empty
     * @param errorMessage the error message associated with this error
     * @throws IllegalArgumentException if {@code type} is empty
     */
    public CredentialTypeFailure(String type, CharSequence errorMessage) {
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


    /**
     * Companion of {@link CredentialTypeFailure}.
     */
    public static final class Companion {

        public Companion() {
        }
    }
}
