/*
 * Phone window mode. updateLayout keeps the activity's floating state in line with
 * FloatingWindowUtils, and isPadLayout treats three specific window-mode codes, or a large enough
 * window, as a pad layout.
 */
package app.windowmode;

import app.display.DisplayUtils;
import app.display.ScreenInfo;
import app.floating.FloatingWindowUtils;

import miuix.appcompat.app.AppCompatActivity;

public class PhoneWindowMode extends BaseWindowMode {
    public PhoneWindowMode(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void updateLayout() {
        // Nothing changes while floating windows are disabled.
        if (FloatingWindowUtils.isDisabled()) {
            return;
        }
        if (this.isInFloatingWindow()) {
            FloatingWindowUtils.enterFloating(this.activity);
        } else {
            int mode = FloatingWindowUtils.getFloatingIndex(this.activity);
            // Exit is requested only when getFloatingIndex returns 0 or more.
            if (mode >= 0) {
                FloatingWindowUtils.exitFloating(this.activity);
            }
        }
    }

    @Override
    public boolean isPadLayout() {
        ScreenInfo screenInfo = DisplayUtils.getScreenInfo(this.activity);
        // These three window-mode codes count as a pad layout whatever the window size.
        if (screenInfo.windowMode == 0) {
            return true;
        } else if (screenInfo.windowMode == 8195) {
            return true;
        } else if (screenInfo.windowMode == 4099) {
            return true;
        } else {
            // Otherwise the height must be at least 747 and the width above 670; for example,
            // x=700, y=800 qualifies, but x=670, y=800 does not.
            return screenInfo.windowSize.y >= 747 && screenInfo.windowSize.x > 670;
        }
    }
}
