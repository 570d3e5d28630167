/*
 * Chooses the window-mode implementation for an activity. detectMode maps the launch intent and
 * device flags to a code (2 tablet, 1 phone, 0 default), and create turns that code into a
 * subclass.
 */
package app.windowmode;

import app.device.DeviceFeatures;
import app.display.IntentUtils;

import miuix.appcompat.app.AppCompatActivity;

public class WindowModeFactory {
    public static FloatingWindowMode create(AppCompatActivity activity) {
        switch (detectMode(activity)) {
            case 1: {
                return new PhoneWindowMode(activity);
            }
            case 2: {
                return new TabletWindowMode(activity);
            }
            default: {
                return new DefaultWindowMode(activity);
            }
        }
    }

    public static int detectMode(AppCompatActivity activity) {
        boolean floating = IntentUtils.isFloatingIntent(activity.getIntent());
        // A floating launch intent always falls through to 0. Tablet or large screen is checked
        // before phone, so a device flagged as both gets tablet mode.
        if (!floating && (DeviceFeatures.isTablet || DeviceFeatures.isLargeScreen)) {
            return 2;
        }
        if (!floating && DeviceFeatures.isPhone) {
            return 1;
        }
        return 0;
    }
}
