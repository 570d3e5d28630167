/*
 * A custom fingerprint screen drawn from its own layout rather than a system prompt. onCreate
 * binds the views and shows either the authentication panel, then calls the subclass's
 * startBiometric, or the enroll panel. The subclass reports outcomes through
 * authenticationSuccess, authenticationMismatch and authenticationFailed, which update the icon
 * and hint. Success and failure then deliver the result 500 ms later on the main thread, while a
 * mismatch only animates and returns to a try-again state. The settings button arms a one-minute
 * TIMEOUT handler, and onPause and onResume use that handler to tell a settings trip from leaving
 * the screen.
 */
package com.garletra.fido2.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import auth.transport.BiometricResult;
import app.util.Logger2;
import com.garletra.fido2.ui.AnimRes;
import com.garletra.fido2.ui.ColorRes;
import com.garletra.fido2.ui.DrawableRes;
import com.garletra.fido2.ui.FingerprintErrorRes;
import com.garletra.fido2.ui.LayoutRes;
import com.garletra.fido2.ui.StringRes;
import com.garletra.fido2.ui.ViewIds;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public abstract class FPTBaseActivity extends AbstractMatcherActivity {
    private static final String TAG = "FPTBaseActivity";

    /**
     * Gives the user half a second to see the final icon and message before the result is sent and
     * the screen finishes.
     */
    private static final int DEFAULT_DELAY_MILLIS = 500;

    /**
     * The delayed results are posted here, so the final triggerCallback of success or failure runs
     * on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvTransaction;
    private TextView tvHint;
    private ImageView ivFinger;

    private LinearLayout llAuthentication;
    private LinearLayout llGoEnrolled;

    // Set while the user has been sent to the fingerprint settings screen
    private Handler fingerSettingHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger2.info(TAG, "onCreate " + this);
        super.onCreate(savedInstanceState);

        // The layout must be set before the views below are looked up; a missing id would leave
        // the field null.
        setContentView(LayoutRes.fptLayout);
        tvTitle = findViewById(ViewIds.titleText);
        tvSubtitle = findViewById(ViewIds.subtitleText);
        tvTransaction = findViewById(ViewIds.transactionText);
        tvHint = findViewById(ViewIds.hintText);
        ivFinger = findViewById(ViewIds.fingerImage);
        llAuthentication = findViewById(ViewIds.authenticationLayout);
        llGoEnrolled = findViewById(ViewIds.enrolledLayout);

        // The subclass's hasEnrolledBio runs inside super.onCreate's caller chain before the
        // subclass's own onCreate body, so it cannot rely on fields set there.
        if (hasEnrolledBio()) {
            showAuthentication();
        }
        else {
            showEnrolledFinger();
        }
    }

    @Override
    public void onDestroy() {
        // The ClientManager unregistration happens in super.onDestroy.
        super.onDestroy();
        Logger2.info(TAG, "onDestroy:" + this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG, "onPause: fingerSettingHandler=" + fingerSettingHandler);
        // A pause that is neither the settings trip nor part of finishing ends the request as
        // CANCEL.
        if (fingerSettingHandler == null && !isFinishing()) {
            Logger2.error(TAG, "onPause:CANCEL");
            triggerCallback(BiometricResult.ResultCode.CANCEL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, "onResume fingerSettingHandler=" + fingerSettingHandler);
        // Returning from settings: the timeout is cancelled, then enrollment is checked again, and
        // CANCEL is sent if there is still none.
        if (fingerSettingHandler != null) {
            fingerSettingHandler.removeCallbacksAndMessages(null);
            fingerSettingHandler = null;
            if (hasEnrolledBio()) {
                showAuthentication();
            }
            else {
                Logger2.warn(TAG, "Still No Enrolled Fingerprints");
                triggerCallback(BiometricResult.ResultCode.CANCEL);
            }
        }
    }

    private void showAuthentication() {
        Logger2.info(TAG, "showAuthentication");
        llAuthentication.setVisibility(View.VISIBLE);
        llGoEnrolled.setVisibility(View.GONE);

        // Attaches the hint animation so authenticationMismatch can fetch and start it; without
        // it, a mismatch skips the shake and the reset to try-again.
        tvHint.setAnimation(AnimationUtils.loadAnimation(this,
                AnimRes.hintAnimation));
        // The title, subtitle and transaction views are made visible only for non-empty values.
        if (!TextUtils.isEmpty(getRpAlias())) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(getRpAlias());
        }
        if (!TextUtils.isEmpty(getRpId())) {
            tvSubtitle.setVisibility(View.VISIBLE);
            tvSubtitle.setText(getString(StringRes.subtitleWithRpId, getRpId()));
        }
        if (!TextUtils.isEmpty(getTransactionText())) {
            tvTransaction.setVisibility(View.VISIBLE);
            tvTransaction.setText(getTransactionText());
        }

        // Capture starts only after the panel and texts are in place. This also runs again each
        // time the user returns from settings with a finger enrolled.
        startBiometric();
    }

    private void showEnrolledFinger() {
        Logger2.info(TAG, "showEnrolledFinger");
        // Only the enroll panel is made visible here; the hint is set to the red enroll message.
        llGoEnrolled.setVisibility(View.VISIBLE);

        ivFinger.setImageResource(DrawableRes.fingerprintError);
        tvHint.setTextColor(Color.RED);
        tvHint.setText(StringRes.enrollFingerprintHint);
    }

    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == ViewIds.cancelButton) {
            Logger2.info(TAG, "onClick: cancel");
            // Cancel sends CANCEL at once, without the 500 ms delay used by success and failure.
            triggerCallback(BiometricResult.ResultCode.CANCEL);
        }
        else if (viewId == ViewIds.fingerSettingsButton) {
            Logger2.info(TAG, "onClick: Go to FingerprintSetting");
            Intent fingerSettingsIntent = new Intent("android.settings.FINGERPRINT_SETUP");

            fingerSettingsIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(fingerSettingsIntent);
            // Time out if the user does not come back from the settings within a minute
            fingerSettingHandler = new FingerSettingHandler(this);
            fingerSettingHandler.sendEmptyMessageDelayed(0, TimeUnit.MINUTES.toMillis(1));
        }
    }

    /**
     * Shows the success state, then sends SUCCESS 500 ms later. A result sent in between, such as
     * CANCEL from a pause, wins, because triggerCallback delivers only once.
     */
    public void authenticationSuccess() {
        Logger2.info(TAG, "authenticationSuccess");
        ivFinger.setImageResource(DrawableRes.fingerprintSuccess);
        tvHint.setTextColor(getColor(ColorRes.hintColor));
        tvHint.setText(StringRes.successMessage);

        mHandler.postDelayed(
                () -> triggerCallback(BiometricResult.ResultCode.SUCCESS),
                DEFAULT_DELAY_MILLIS
        );
    }

    /**
     * Sends no result, so the request stays open; the user sees an error and then the try-again
     * hint.
     */
    public void authenticationMismatch() {
        Logger2.info(TAG, "authenticationMismatch");

        ivFinger.setImageResource(DrawableRes.fingerprintError);
        tvHint.setTextColor(Color.RED);
        tvHint.setText(StringRes.mismatchHint);

        // This is the animation attached in showAuthentication; if it is null, the error icon and
        // red hint stay until the next update.
        Animation mShakeAnimation = tvHint.getAnimation();
        if (mShakeAnimation != null) {
            // The listener is replaced on every mismatch rather than added, so repeated mismatches
            // do not stack resets.
            mShakeAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Logger2.info(TAG, "onAnimationEnd");
                    // After the shake ends, the icon and hint switch to the try-again state in the
                    // normal hint colour.
                    ivFinger.setImageResource(FingerprintErrorRes.FINGERPRINT_ERROR_ICON);
                    tvHint.setText(StringRes.tryAgainHint);
                    tvHint.setTextColor(getColor(ColorRes.hintColor));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mShakeAnimation.start();
        }
    }

    public void authenticationFailed(BiometricResult.ResultCode resultCode) {
        Logger2.info(TAG, "authenticationFailed: " + resultCode);
        ivFinger.setImageResource(DrawableRes.fingerprintError);
        tvHint.setTextColor(Color.RED);
        int resId;
        // Only the message shown depends on the code. For example, TOO_MISMATCH shows the mismatch
        // message, and any code not listed shows the generic error.
        if (resultCode == BiometricResult.ResultCode.TIMEOUT) {
            resId = StringRes.timeoutMessage;
        }
        else if (resultCode == BiometricResult.ResultCode.TOO_MISMATCH) {
            resId = StringRes.mismatchMessage;
        }
        else if (resultCode == BiometricResult.ResultCode.CANCEL) {
            resId = StringRes.cancel;
        }
        else {
            resId = StringRes.errorGeneric;
        }
        tvHint.setText(resId);

        // The original resultCode, not the chosen message, is what the caller receives 500 ms
        // later.
        mHandler.postDelayed(
                () -> triggerCallback(resultCode),
                DEFAULT_DELAY_MILLIS
        );
    }

    /**
     * Called from onCreate and again from onResume after a settings trip.
     */
    public abstract boolean hasEnrolledBio();

    /**
     * Called each time the authentication panel is shown. Outcomes should come back through the
     * three authentication methods above.
     */
    public abstract void startBiometric();

    /**
     * Posts to the main looper and holds the activity weakly, so a pending timeout does not keep a
     * destroyed screen in memory.
     */
    public static class FingerSettingHandler extends Handler {
        public final WeakReference<FPTBaseActivity> activityRef;

        public FingerSettingHandler(FPTBaseActivity activity) {
            super(Looper.getMainLooper());

            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger2.info(TAG, "FingerSettingHandler handleMessage " + activityRef.get());
            // The screen has already been collected, so the timeout is dropped.
            if (null == activityRef.get()) {
                return;
            }
            // noinspection ConstantConditions
            activityRef.get().triggerCallback(BiometricResult.ResultCode.TIMEOUT);
        }
    }

}
