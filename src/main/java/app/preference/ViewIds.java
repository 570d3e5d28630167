/*
 * Exposes two view id resources from R as static int constants.
 */
package app.preference;

public final class ViewIds {
    public static final int MAIN_CONTENT = R.id.main_content;
    public static final int NAVIGATOR_CONTENT = R.id.navigator_content;
}
