/*
 * Holds three fixed integer resource identifiers as constants.
 */
package res.ids;

public final class ResourceIds {
    public static final int promptTextId = 2130968705;
    public static final int iconDrawableId = 2130969471;
    public static final int colorId = 2130969769;
}
