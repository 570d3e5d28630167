package app.res.ids;

/**
 * class for ids
 */
public final class LayoutIds {
    /**
     * Compile-time constant, so Java copies this value into every class that reads it.
     */
    public static final int layoutId         = 2130968849;

}
