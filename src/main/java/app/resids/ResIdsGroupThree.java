/*
 * Holds one style resource identifier as an int constant.
 */
package app.resids;

public final class ResIdsGroupThree {
    public static final int dialogStyle = 2131953216;
}
