/*
 * Integer dimension resource ids for item padding at the start, end and top.
 */
package app.ids2;

public final class DimenIds {
    public static final int ITEM_PADDING_START = 2131165343;
    public static final int ITEM_PADDING_END = 2131165344;
    public static final int ITEM_PADDING_TOP = 2131165345;
}
