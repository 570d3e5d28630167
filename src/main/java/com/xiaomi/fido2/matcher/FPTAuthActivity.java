/*
 * Runs the fingerprint confirmation screen for a FIDO2 request and reports one result code through
 * the inherited triggerCallback. Each onResume checks enrolment: with a fingerprint enrolled it
 * fills the title and hint texts from the base class getters and starts authentication with the
 * request challenge. Without one, it hides the container and shows a dialog that leads to
 * fingerprint setup. Results come back through a weakly held callback: success and errors end the
 * request, mismatches shake the hint text, and lockouts open the device credential check. The flag
 * mNeedFinishWhenPause decides whether leaving the screen counts as a cancel.
 */
package com.xiaomi.fido2.matcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.Vibrator;
import android.provider.MiuiSettings;
import android.security.MiuiLockPatternUtils;
import android.text.TextUtils;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garletra.asm.R;
import com.garletra.fido2.ui.activity.AbstractMatcherActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import miuix.appcompat.app.o_2;

import app.animation2.SineInInterpolator;
import app.animation2.SineInOutInterpolator;
import app.animation2.SineOutInterpolator;
import app.util2.AppUtil;
import app.util2.ReflectUtil;
import app.util2.SystemPropertiesUtil;
import auth.transport.BiometricResult;
import biometric.BiometricFingerprintImpl;
import biometric.BiometricProvider;
import app.util.Logger2;

public class FPTAuthActivity extends AbstractMatcherActivity implements View.OnClickListener {
    private static final String TAG = "FPTAuthActivity";
    /**
     * Duration in ms of each outer leg of a shake; the middle leg takes twice this, so one shake
     * lasts 25 + 50 + 25 = 100 ms.
     */
    private static final int SHAKE_DURATION = 25;
    private static final int VIBRATE_DURATION = 60;
    /**
     * A mismatch runs shakes until the count passes this value, which gives three shakes.
     */
    private static final int MAX_SHAKE_TIMES = 2;
    private static final int START_CONFIRM_LOCK_PATTERN_REQUEST_CODE = 100;

    private TextView mTitleTv, mNotifyMessageTv, mNotifyMoreMessageTv;
    private View mContainerView;
    private ImageView mFingerPrintIv;
    private o_2 mGuideEnrolledBioDialog;
    private int mShakeDistance;
    private int mShakeTimes;
    /**
     * True while fingerprint authentication is showing, so pausing cancels the request. It is set
     * false while the enrolment dialog or the credential check is open, because leaving for those
     * screens must not end the request.
     */
    private boolean mNeedFinishWhenPause = true;
    /**
     * Stops a second credential check from opening while one is already open; onActivityResult
     * clears it.
     */
    private boolean mHasOpenConfirmLockPattern = false;
    private IRotationWatcher mRotationWatcher;
    /**
     * Not final because handleAuthenticationError replaces it after a CANCELED error that arrives
     * while pausing must not end the request.
     */
    private BiometricProvider mBiometricWrapper = new BiometricProvider(BiometricProvider.BiometricType.FINGERPRINT);
    /**
     * Built once per activity; it holds only a weak reference back, so a pending fingerprint
     * session does not keep a destroyed activity alive.
     */
    private final FingerprintAuthCallback mFpAuthCb = new FingerprintAuthCallback(this);

    /**
     * Each callback first fetches the activity from the weak reference and does nothing if it has
     * been collected.
     */
    public static class FingerprintAuthCallback extends BiometricFingerprintImpl.CallbackAdapter {
        public final WeakReference<FPTAuthActivity> activityRef;
        public FingerprintAuthCallback(FPTAuthActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            Logger2.e(TAG, "startBiometric>>>onAuthenticationSucceeded");
            FPTAuthActivity activity = activityRef.get();
            if (null != activity) {
                activity.triggerCallback(BiometricResult.ResultCode.SUCCESS);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            Logger2.e(TAG, "startBiometric>>>onAuthenticationHelp: helpCode:" + helpMsgId + "  helpString=" + helpString);
        }

        @Override
        public void onAuthenticationFailed() {
            Logger2.e(TAG, "startBiometric>>>onAuthenticationFailed");
            FPTAuthActivity activity = activityRef.get();
            if (null != activity) {
                activity.authenticationMismatch();
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            Logger2.e(TAG, "startBiometric>>>onAuthenticationError: errorCode=" + errMsgId + "  errString=" + errString);
            FPTAuthActivity activity = activityRef.get();
            if (null != activity) {
                dispatchAuthenticationError(activity, errMsgId);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.e(TAG, "onCreate>>>");
        // A non-null bundle means the system rebuilt this activity, so it reports CANCEL and skips
        // layout setup, rotation watching and blur.
        if (savedInstanceState != null) {
            Logger2.e(TAG, "onCreate>>>restart");
            triggerCallback(BiometricResult.ResultCode.CANCEL);
            return;
        }
        setContentView(R.layout.finger_alertdialog_layout);
        adapterCutoutMode();
        initView();
        regOrUnRegRotationListener(true);
        setBlurBackground();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (isInMultiWindowMode) { // entering multi-window mode, re-create dialog
            recreate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.e(TAG, "onResume");
        // This runs on every resume, so coming back from fingerprint setup with a new enrolment
        // starts authentication without restarting the screen.
        showContainerView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.e(TAG, "onPause>>>mNeedFinishWhenPause=" + mNeedFinishWhenPause);
        // Leaving the screen while authentication is showing ends the request as CANCEL.
        if (mNeedFinishWhenPause) {
            triggerCallback(BiometricResult.ResultCode.CANCEL);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.e(TAG, "onDestroy");
        regOrUnRegRotationListener(false);
        dismissGuideEnrollFingerprintDialog();
    }

    @Override
    public void cancelBiometric() {
        Logger2.e(TAG, "cancelBiometric>>>" + this);
        mBiometricWrapper.cancelAuthentication();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.e(TAG, "onActivityResult>>>requestCode=" + requestCode + "  resultCode=" + resultCode);
        // After the credential screen closes, any result other than OK cancels. On OK nothing
        // happens here, and the next onResume starts fingerprint authentication again.
        if(requestCode == START_CONFIRM_LOCK_PATTERN_REQUEST_CODE){
            mHasOpenConfirmLockPattern = false;
            if (resultCode != Activity.RESULT_OK) {
                triggerCallback(BiometricResult.ResultCode.CANCEL);
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            triggerCallback(BiometricResult.ResultCode.CANCEL);
        }
    }


    private void setBlurBackground() {
        Window window = getWindow();
        // Window blur behind is only applied from Android 12 (API S), with a radius of 50 px;
        // older versions show no blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.getAttributes().setBlurBehindRadius(50);
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }
    }

    private void adapterCutoutMode() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }

    private void initView() {
        mContainerView = findViewById(R.id.container);
        mTitleTv = findViewById(R.id.tv_title);
        mNotifyMessageTv = findViewById(R.id.auth_fingerprint_content_message);
        mNotifyMoreMessageTv = findViewById(R.id.auth_fingerprint_more_message);
        mFingerPrintIv = findViewById(R.id.back_finger_print);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    private void regOrUnRegRotationListener(boolean isReg) {
        // Rotation is only watched on tablets, where the sensor icon follows the screen rotation.
        if (!SystemPropertiesUtil.isTablet) {
            Logger2.e(TAG, "regOrUnRegRotationListener>>>not tablet");
            return;
        }

        IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        if (wm == null) {
            return;
        }

        try {
            if (isReg) {
                // The watcher is called on a binder thread, so the icon update is posted to the UI
                // thread.
                mRotationWatcher = new IRotationWatcher.Stub() {
                    @Override
                    public void onRotationChanged(int rotation) {
                        runOnUiThread(() -> updatePowerFingerPrintView(FPTAuthActivity.this, rotation));
                    }
                };

                wm.watchRotation(mRotationWatcher, Surface.ROTATION_0);
            } else if (null != mRotationWatcher) {
                wm.removeRotationWatcher(mRotationWatcher);
            }
        } catch (RemoteException e) {
            Logger2.e(TAG, "registerRotationListener>>>" + e);
        }
    }

    public static void updatePowerFingerPrintView(FPTAuthActivity activity, int rotation) {
        activity.setPowerFingerPrintView(rotation);
    }

    private void showContainerView() {
        // Each call resets mNeedFinishWhenPause: true while authenticating, false while the
        // enrolment dialog is up so that visiting settings does not cancel.
        boolean hasEnrolledBio = mBiometricWrapper.hasEnrolledBiometric();
        Logger2.e(TAG, "showContainerView>>>hasEnrolledBio=" + hasEnrolledBio);
        if (hasEnrolledBio) {
            mNeedFinishWhenPause = true;
            mContainerView.setVisibility(View.VISIBLE);
            dismissGuideEnrollFingerprintDialog();
            showAuthFingerprintContainerView();
        } else {
            mNeedFinishWhenPause = false;
            mContainerView.setVisibility(View.GONE);
            guidEnrolledFingerprint();
        }
    }

    private void showAuthFingerprintContainerView() {
        // Icon choice: an in-display sensor hides the icon, a side sensor on a phone uses the edge
        // image, and a tablet uses the rotation-based image. In other cases the layout's own image
        // stays.
        if (SystemPropertiesUtil.hasFodSensor) {
            mFingerPrintIv.setVisibility(View.GONE);
        } else if ( SystemPropertiesUtil.hasSideFingerprint && ! SystemPropertiesUtil.isTablet ) {
            mFingerPrintIv.setImageResource(R.drawable.edge_finger_print);
        } else if (SystemPropertiesUtil.isTablet) {
            int rotation = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            setPowerFingerPrintView(rotation);
        }
        String authRequestContxt = getTitleText();
        // With a request context such as "Pay", the title becomes "Pay " followed by the standard
        // fingerprint prompt; an empty context shows the prompt alone.
        String title = TextUtils.isEmpty(authRequestContxt) ? getString(R.string.auth_fingerprint_content) : authRequestContxt + " " + getString(R.string.auth_fingerprint_content);
        mTitleTv.setText(title);
        String cHint = getSubtitleText();
        // A missing subtitle is formatted into confirm_hint as an empty string, so the hint never
        // contains "null".
        String safetyHint = TextUtils.isEmpty(cHint) ? "" : cHint;
        mNotifyMessageTv.setText(getString(R.string.confirm_hint, safetyHint));

        String txText = getTransactionText();
        mNotifyMoreMessageTv.setText(TextUtils.isEmpty(txText) ? "" : txText);


        // Shake counters are reset before each new session, so the first mismatch starts from the
        // full shake distance.
        resetAnimValue();
        mBiometricWrapper.authenticate(getChallengeLong(), null, mFpAuthCb);
    }

    private void setPowerFingerPrintView(int rotation) {
        Logger2.e(TAG, "initPowerFingerPrintView: " + rotation);
        // Only the four Surface rotations are mapped; any other value leaves the current image.
        switch (rotation) {
            case Surface.ROTATION_0:
                mFingerPrintIv.setImageResource(R.drawable.top_finger_print_port);
                break;
            case Surface.ROTATION_90:
                mFingerPrintIv.setImageResource(R.drawable.top_finger_print_land);
                break;
            case Surface.ROTATION_180:
                mFingerPrintIv.setImageResource(R.drawable.top_finger_print_port_180);
                break;
            case Surface.ROTATION_270:
                mFingerPrintIv.setImageResource(R.drawable.top_finger_print_land_90);
                break;
        }
    }

    private void guidEnrolledFingerprint() {
        // At most one enrolment dialog exists at a time; repeated resumes reuse the one already
        // showing.
        if (null != mGuideEnrolledBioDialog) {
            return;
        }

        mGuideEnrolledBioDialog = new o_2.b_2(this, R.style.AlertDialog_Theme_DayNight)
                .c(false)
                .o(R.string.guide_enroll_fingerprint_title)
                .f(R.string.guide_enroll_fingerprint_msg)
                .h(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        triggerCallback(BiometricResult.ResultCode.CANCEL);
                    }
                })
                .l(R.string.setting, null)
                .a();
        mGuideEnrolledBioDialog.show();
        // The positive button gets its listener after show(), and this listener opens fingerprint
        // setup in the Settings app in a new, cleared task.
        mGuideEnrolledBioDialog.m(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.settings.FINGERPRINT_SETUP");
                intent.setPackage("com.android.settings");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

    }

    private void dismissGuideEnrollFingerprintDialog() {
        // Clearing the field lets a later guidEnrolledFingerprint build a fresh dialog.
        if (null != mGuideEnrolledBioDialog) {
            mGuideEnrolledBioDialog.dismiss();
            mGuideEnrolledBioDialog = null;
        }
    }

    public void authenticationMismatch() {
        Logger2.e(TAG, "authenticationMismatch>>>");
        // The hint text is replaced before the shake, so the shake check in applyHintAnimation
        // sees non-empty text.
        mNotifyMessageTv.setText(R.string.auth_fingerprint_content_message_error);
        tryVibrate();
        applyHintAnimation(mNotifyMessageTv, 500);
    }

    private void tryVibrate() {
        // Vibration happens only on devices with an in-display sensor, lasting 60 ms.
        if (!SystemPropertiesUtil.hasFodSensor)
            return;
        Vibrator vibrator = getSystemService(Vibrator.class);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    private void applyHintAnimation(final TextView tvHint, long delay) {
        // A hidden or empty hint is not animated, and the shake counter is left as it is.
        if (tvHint.getVisibility() == View.GONE || TextUtils.isEmpty(tvHint.getText())) {
            return;
        }

        mShakeTimes++;
        // The distance halves with each shake (rounded up). Starting from a dimension of 20 px,
        // the shakes move 10, 5 and then 3 px; mShakeTimes goes 1, 2, 3.
        mShakeDistance = mShakeDistance - (mShakeDistance / 2);
        float translationX = tvHint.getTranslationX();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(tvHint, View.TRANSLATION_X, translationX, translationX + mShakeDistance);
        animator1.setInterpolator(new SineOutInterpolator());
        animator1.setDuration(SHAKE_DURATION);

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(tvHint, View.TRANSLATION_X, translationX + mShakeDistance, translationX - mShakeDistance);
        animator2.setInterpolator(new SineInOutInterpolator());
        animator2.setDuration(SHAKE_DURATION * 2);

        ObjectAnimator animator3 = ObjectAnimator.ofFloat(tvHint, View.TRANSLATION_X, translationX - mShakeDistance, translationX);
        // The last leg of the second shake eases out, so the motion slows as it settles.
        animator3.setInterpolator(mShakeTimes == MAX_SHAKE_TIMES ? new SineOutInterpolator() : new SineInInterpolator());
        animator3.setDuration(SHAKE_DURATION);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animator1, animator2, animator3);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When a shake ends, another one starts with no delay until the count passes
                // MAX_SHAKE_TIMES; then the counters are reset for the next mismatch.
                if (mShakeTimes > MAX_SHAKE_TIMES) {
                    resetAnimValue();
                } else {
                    applyHintAnimation(tvHint, 0);
                }
            }
        });
        animatorSet.setStartDelay(delay);
        animatorSet.start();
    }

    private void resetAnimValue() {
        mShakeTimes = 0;
        mShakeDistance = getResources().getDimensionPixelSize(R.dimen.miui_common_unlock_screen_tip_shake_distance);
    }

    public static void dispatchAuthenticationError(FPTAuthActivity activity, int errMsgId) {
        activity.handleAuthenticationError(errMsgId);
    }

    private void handleAuthenticationError(int errMsgId) {
        // Error codes not listed below are reported as ERROR.
        BiometricResult.ResultCode ret = BiometricResult.ResultCode.ERROR;

        switch (errMsgId) {
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                // A CANCELED error while pausing is allowed (enrolment dialog or credential check
                // open) is not passed on. Instead the provider is replaced so that the next
                // onResume authenticates with a fresh instance.
                if (mNeedFinishWhenPause) {
                    ret = BiometricResult.ResultCode.CANCEL;
                } else {
                    mBiometricWrapper = new BiometricProvider(BiometricProvider.BiometricType.FINGERPRINT);
                    return;
                }
                break;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                ret = BiometricResult.ResultCode.TIMEOUT;
                break;
            case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
                ret = BiometricResult.ResultCode.CANCEL;
                break;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                // Lockouts do not end the request: authentication is stopped, the reason is shown,
                // and the request waits for the credential check result.
                mBiometricWrapper.cancelAuthentication();
                mNotifyMessageTv.setText(R.string.too_many_attempts);
                openConfirmLockPattern();
                return;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                mBiometricWrapper.cancelAuthentication();
                mNotifyMessageTv.setText(R.string.lockout_permanent);
                openConfirmLockPattern();
                return;
        }
        triggerCallback(ret);
    }

    private void openConfirmLockPattern() {
        // Each guard below returns without a callback, so the request stays open with the lockout
        // text showing.
        if (mHasOpenConfirmLockPattern) {
            Logger2.e(TAG, "openConfirmLockPattern>>>has open");
            return;
        }
        boolean isCommonPwd = MiuiSettings.Secure.hasCommonPassword(this);
        if (!isCommonPwd) {
            Logger2.e(TAG, "openConfirmLockPattern>>>hasCommonPassword false");
            return;
        }

        // In a managed profile the owner user's password quality is checked; otherwise the current
        // user's.
        int userId = AppUtil.isManagedProfile() ?
                ReflectUtil.getStaticIntField("USER_OWNER") : ReflectUtil.getMyUserId();

        int quality = new MiuiLockPatternUtils(getApplicationContext()).getActivePasswordQuality(userId);
        Logger2.e(TAG, "openConfirmLockPattern>>>quality=" + quality);
        // A quality of 0 means no lock credential is set, so there is nothing to confirm.
        if (quality == 0) {
            return;
        }

        mHasOpenConfirmLockPattern = true;
        // The flag is cleared before launching so that the pause caused by the credential screen
        // does not cancel the request.
        mNeedFinishWhenPause = false;
        // Pattern quality (PASSWORD_QUALITY_SOMETHING) opens the pattern check; every other
        // non-zero quality opens the password check.
        Intent intent = new Intent(quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING ?
                "android.app.action.CONFIRM_LOCK_PATTERN" :
                "android.app.action.CONFIRM_LOCK_PASSWORD");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage("com.android.settings");

        boolean isActivityExist = AppUtil.canResolveIntent(intent);
        Logger2.e(TAG, "openConfirmLockPattern>>>isActivityExist=" + isActivityExist);
        try {
            UserHandle handle = (UserHandle) Class.forName("android.os.UserHandle").getField("CURRENT").get(null);

            try {
                Class<?> clazz = Activity.class;
                // startActivityForResultAsUser is called through reflection with
                // UserHandle.CURRENT, and the result returns to onActivityResult under request
                // code 100.
                Method method = clazz.getDeclaredMethod("startActivityForResultAsUser", new Class[] { Intent.class, int.class, UserHandle.class });
                method.setAccessible(true);
                if (isActivityExist) {
                    method.invoke(this, intent, START_CONFIRM_LOCK_PATTERN_REQUEST_CODE, handle);
                } else {
                    // If Settings cannot handle the intent, the confirm-credential intent from
                    // KeyguardManager is launched instead, with the same request code.
                    KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    intent = mKeyguardManager.createConfirmDeviceCredentialIntent("", "check password or pattern");
                    method.invoke(this, intent, START_CONFIRM_LOCK_PATTERN_REQUEST_CODE, handle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Logger2.e(TAG, "openConfirmLockPattern>>>start activity err: " + e);
        }
    }
}
