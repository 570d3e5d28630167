package app.config;

import android.os.SystemProperties;
import android.text.TextUtils;

/**
 * Chooses between the two trusted apps behind the PIN screen.
 */
public final class TrustedUiConfig {
    private TrustedUiConfig() {
    }

    /**
     * The newer trusted app runs in the trusted VM, so it is used when the device reports a
     * trusted VM version.
     */
    public static boolean useNewTrustedApp() {
        return !TextUtils.isEmpty(SystemProperties.get("vendor.xiaomi.trustedvm.version"));
    }
}
