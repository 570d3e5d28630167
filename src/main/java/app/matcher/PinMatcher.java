package app.matcher;

import android.app.Activity;
import android.content.Context;

import app.auth2.AbstractMatcher;
import com.xiaomi.fido2.matcher.TuiActivity;

/**
 * Verifies the user by a PIN typed on the trusted-UI screen.
 */
public class PinMatcher extends AbstractMatcher {
    public PinMatcher(Context context) {
        super(context);
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return TuiActivity.class;
    }

    @Override
    public boolean isBiometricEnabled() {
        return true;
    }
}
