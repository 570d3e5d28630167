package app.matcher;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import app.auth2.AbstractMatcher;
import com.xiaomi.fido2.matcher.FPTAuthActivity;

/**
 * Verifies the user by fingerprint on the fingerprint screen.
 */
public class BiometricMatcher extends AbstractMatcher {
    public BiometricMatcher(Context context) {
        super(context);
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return FPTAuthActivity.class;
    }

    /**
     * Enabled when the device has a fingerprint sensor; enrolling is offered by the screen
     * itself.
     */
    @Override
    public boolean isBiometricEnabled() {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected();
    }
}
