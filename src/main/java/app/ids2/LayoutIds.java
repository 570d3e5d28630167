/*
 * Holds a single integer layout resource id constant.
 */
package app.ids2;

public final class LayoutIds {
    public static final int LAYOUT = 2130969936;
}
