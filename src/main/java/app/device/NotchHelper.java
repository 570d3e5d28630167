/*
 * Lets an activity's window lay out into the display cutout, only on the one device name listed;
 * every other device keeps its default.
 */
package app.device;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

public class NotchHelper {
    public static void applyNotchMode(Activity activity) {
        String device = Build.DEVICE;
        if (TextUtils.isEmpty(device)) {
            return;
        }
        switch (device) {
            case "jinghu": {
                WindowManager.LayoutParams attr;
                attr = activity.getWindow().getAttributes();
                attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                // setAttributes pushes the edited params back to the window so the new cutout mode
                // is applied.
                activity.getWindow().setAttributes(attr);

                break;
            }
        }

    }
}
