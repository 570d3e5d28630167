/*
 * Two int ID constants, inlined into reading classes at compile time.
 */
package app.res;

public final class DrawableIds {

    public static final int ic_outline_clear_24 = 2131231501;
    public static final int ic_outline_visibility_off_24 = 2131231502;
}
