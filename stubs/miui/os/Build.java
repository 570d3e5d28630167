/*
 * Stand-in for the vendor framework's build flags: a tablet is a device whose
 * ro.build.characteristics names one, as Android's own property says.
 */
package miui.os;

import android.os.SystemProperties;

public final class Build {
    public static final boolean IS_TABLET = SystemProperties.get("ro.build.characteristics", "").contains("tablet");

    private Build() {
    }
}
