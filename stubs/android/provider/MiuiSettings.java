/*
 * Stand-in for the vendor framework's settings extension: the device has a common lock
 * credential when Android's keyguard reports the device as secure.
 */
package android.provider;

import android.app.KeyguardManager;
import android.content.Context;

public final class MiuiSettings {
    private MiuiSettings() {
    }

    public static final class Secure {
        private Secure() {
        }

        public static boolean hasCommonPassword(Context context) {
            KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
            return keyguardManager != null && keyguardManager.isDeviceSecure();
        }
    }
}
