/*
 * One int ID constant, inlined into reading classes at compile time.
 */
package app.res;

public final class DimenIds {
    public static final int mtrl_dialog_default_width = 2131165672;
}
