/*
 * Four int ID constants; each is a compile-time constant, so changing one needs its readers
 * recompiled.
 */
package app.res;

public final class StyleIds {

    public static final int ThemeOverlay_MaterialDialog = 2131952828;
    public static final int ThemeOverlay_Material3_Dialog = 2131953173;
    public static final int Base_Theme_Material3_Light_Dialog = 2131953189;
    public static final int Theme_Material3_DayNight_Dialog = 2131953197;
}
