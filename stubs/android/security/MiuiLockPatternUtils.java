/*
 * Stand-in for the vendor framework's lock-pattern helper: a secure keyguard counts as a
 * credential of the lowest quality Android names (PASSWORD_QUALITY_SOMETHING), no lock as
 * PASSWORD_QUALITY_UNSPECIFIED (0).
 */
package android.security;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

public class MiuiLockPatternUtils {
    private final Context context;

    public MiuiLockPatternUtils(Context context) {
        this.context = context;
    }

    public int getActivePasswordQuality(int userId) {
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        return keyguardManager != null && keyguardManager.isDeviceSecure()
                ? DevicePolicyManager.PASSWORD_QUALITY_SOMETHING
                : DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }
}
