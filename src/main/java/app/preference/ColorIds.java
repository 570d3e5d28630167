/*
 * Exposes two color resource ids from R as static int constants.
 */
package app.preference;

public final class ColorIds {
    public static final int BG_GREY = R.color.color_bg_grey_0;
    public static final int TEXT_BLACK = R.color.color_text_black_0;
}
