/*
 * Exposes the content view id from R as a single static int constant.
 */
package ui.resource;

public final class ViewIds {
    public static final int CONTENT_VIEW = R.id.content_view;
}
