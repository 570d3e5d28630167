/*
 * Holds three fixed integer resource id constants as compile-time values.
 */
package app.ids;

/**
 * Resource ids.
 */
public final class ResIds {

    public static final int resIdFirst = 2131362109;

    public static final int resIdSecond = 2131362480;

    public static final int resIdThird = 2131362640;
}
