/*
 * Groups three layout resource identifiers as compile-time int constants.
 */
package app.resids;

public final class ResIdsGroupOne {
    public static final int dialogLayout = 2131558434;

    public static final int activityLayout = 2131558682;

    public static final int listItemLayout = 2131558711;
}
