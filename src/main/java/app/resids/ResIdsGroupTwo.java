/*
 * Groups a title and three other resource identifiers as int constants.
 */
package app.resids;

public final class ResIdsGroupTwo {
    public static final int titleText = 2131886220;

    public static final int secondResId = 2131886222;

    public static final int thirdResId = 2131886394;

    public static final int fourthResId = 2131886693;
}
