// Stand-in for the support library's ActionBar (appcompat-v7 comes only as an AAR from Google's
// repository): hands the calls on to the platform action bar it wraps.
package android.support.v7.app;

public class ActionBar {

    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayOptions(int options, int mask) {
        bar.setDisplayOptions(options, mask);
    }
}
