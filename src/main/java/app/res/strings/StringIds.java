package app.res.strings;

/**
 * class for ids
 */
public final class StringIds {
    /**
     * Compile-time constant, so Java copies this value into every class that reads it.
     */
    public static final int stringId        = 2131886115;

}
