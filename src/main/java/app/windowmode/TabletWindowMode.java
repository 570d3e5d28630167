/*
 * Tablet window mode. updateLayout works as in the phone mode, while isPadLayout first requires a
 * screen width of at least 600 dp and then checks the window mode and size.
 */
package app.windowmode;

import app.display.DeviceUtils;
import app.display.DisplayUtils;
import app.display.ScreenInfo;
import app.floating.FloatingWindowUtils;

import miuix.appcompat.app.AppCompatActivity;

public class TabletWindowMode extends BaseWindowMode {
    public TabletWindowMode(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void updateLayout() {
        if (FloatingWindowUtils.isDisabled()) {
            return;
        }
        if (this.isInFloatingWindow()) {
            FloatingWindowUtils.enterFloating(this.activity);
        } else {
            int mode = FloatingWindowUtils.getFloatingIndex(this.activity);
            if (mode >= 0) {
                FloatingWindowUtils.exitFloating(this.activity);
            }

        }
    }

    @Override
    public boolean isPadLayout() {
        ScreenInfo screenInfo = DisplayUtils.getScreenInfo(this.activity);
        // Below 600 dp of width, the result is always false, whatever the window mode.
        int value = DisplayUtils.getScreenWidthDp(this.activity);
        boolean result = false;
        if (value >= 600) {
            if (screenInfo.windowMode == 8195) {
                return true;
            } else if (!DeviceUtils.isRegularMode(screenInfo.windowMode)) {
                return true;
            } else {
                // For a regular mode, the phone mode's size test applies: height at least 747 and
                // width above 670.
                result = screenInfo.windowSize.y >= 747 && screenInfo.windowSize.x > 670;
                return result;
            }
        } else {
            return result;
        }
    }
}
