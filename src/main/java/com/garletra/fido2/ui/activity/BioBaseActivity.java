/*
 * Drives the system BiometricPrompt for a matcher screen. onCreate shows the layout and either
 * starts the prompt or reveals a hint when nothing is enrolled. startAuthenticate builds the
 * title, subtitle, description and a cancel button from the request, then hands the builder to the
 * subclass's startBiometric. The settings button sends the user to enrollment and arms a
 * one-minute TIMEOUT handler. onResume disarms that handler and retries or cancels, and onPause
 * treats any other pause as CANCEL.
 */
package com.garletra.fido2.ui.activity;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import auth.transport.BiometricResult;
import app.util.Logger2;
import com.garletra.fido2.ui.LayoutRes;
import com.garletra.fido2.ui.StringRes;
import com.garletra.fido2.ui.ViewIds;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class BioBaseActivity extends AbstractMatcherActivity {
    private static final String TAG = "BioBaseActivity";

    // Set while the user has been sent to the fingerprint settings screen
    private FingerSettingHandler fingerSettingHandler;

    // Runs the prompt's cancel listener; created once and shut down in onDestroy
    private ExecutorService cancelExecutor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger2.info(TAG, "onCreate:" + this + ",savedInstanceState=" + savedInstanceState);
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById below.
        setContentView(LayoutRes.bioLayout);
        // The subclass's hasEnrolledBio runs inside super.onCreate, before the subclass's own
        // onCreate body, so it cannot rely on fields set there.
        if (hasEnrolledBio()) {
            startAuthenticate();
        }
        else {
            Logger2.warn(TAG, "not hasEnrolledFingerprints");
            findViewById(ViewIds.noFingerHint).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "onDestroy:" + this);
        // The executor exists only once startAuthenticate has run, which never happens if nothing
        // was enrolled.
        if (cancelExecutor != null) {
            cancelExecutor.shutdown();
            cancelExecutor = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG, "onPause: fingerSettingHandler=" + fingerSettingHandler);
        // A pause that is neither the settings trip nor part of finishing ends the request.
        // isFinishing skips the pause that follows triggerCallback's own finish.
        if (fingerSettingHandler == null && !isFinishing()) {
            Logger2.error(TAG, "onPause:CANCEL");
            triggerCallback(BiometricResult.ResultCode.CANCEL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, "onResume fingerSettingHandler=" + fingerSettingHandler);
        // A non-null handler means the user is coming back from settings. The pending timeout
        // message is removed first so it cannot fire later.
        if (fingerSettingHandler != null) {
            fingerSettingHandler.removeCallbacksAndMessages(null);
            fingerSettingHandler = null;
            // Enrollment is checked again; if there is still none, the request ends as CANCEL
            // instead of showing the hint again.
            if (hasEnrolledBio()) {
                startAuthenticate();
            }
            else {
                Logger2.warn(TAG, "Still No Enrolled Fingerprints");
                triggerCallback(BiometricResult.ResultCode.CANCEL);
            }
        }
    }

    private void startAuthenticate() {
        Logger2.info(TAG, "startAuthenticate");
        BiometricPrompt.Builder promptBuilder = new BiometricPrompt.Builder(this);
        String titleText = getString(StringRes.promptTitle);
        // With an alias of "Pay", the title becomes "Pay " followed by the prompt title string; an
        // empty or null alias leaves the plain title.
        if (!TextUtils.isEmpty(getRpAlias())) {
            titleText = getRpAlias() + " " + titleText;
        }
        promptBuilder.setTitle(titleText);
        // The subtitle and description are set only when their values are non-empty.
        if (!TextUtils.isEmpty(getRpId())) {
            promptBuilder.setSubtitle(getString(StringRes.subtitleWithRpId, getRpId()));
        }
        if (!TextUtils.isEmpty(getTransactionText())) {
            promptBuilder.setDescription(getTransactionText());
        }
        // The cancel listener runs on the screen's single-thread executor, not the main thread. It can
        // therefore race onPause, which the synchronized triggerCallback resolves.
        if (cancelExecutor == null) {
            // Created lazily and reused when startAuthenticate runs again after a return from
            // settings.
            cancelExecutor = Executors.newSingleThreadExecutor();
        }
        promptBuilder = promptBuilder.setNegativeButton(getString(StringRes.cancel),
                cancelExecutor,
                (dialog, which) -> {
                    Logger2.warn(TAG, "BiometricPrompt onClick cancel");
                    triggerCallback(BiometricResult.ResultCode.CANCEL);
                }
        );
        // The subclass receives the fully configured builder, including the cancel button.
        startBiometric(promptBuilder);
    }

    public void onClick(View v) {
        int viewId = v.getId();
        // The on-screen cancel button ends the request the same way as the prompt's cancel button.
        if (viewId == ViewIds.cancelButton) {
            Logger2.info(TAG, "onClick: cancel");
            triggerCallback(BiometricResult.ResultCode.CANCEL);
        }
        else if (viewId == ViewIds.fingerSettingsButton) {
            Logger2.info(TAG, "onClick: Go to FingerprintSetting");
            Intent fingerSettingsIntent = new Intent("android.settings.FINGERPRINT_SETUP");
            // NEW_TASK opens the settings screen in its own task, and CLEAR_TOP reuses an existing
            // settings instance.
            fingerSettingsIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(fingerSettingsIntent);
            // Time out if the user does not come back from the settings within a minute
            fingerSettingHandler = new FingerSettingHandler(this);
            fingerSettingHandler.sendEmptyMessageDelayed(0, TimeUnit.MINUTES.toMillis(1));
        }
    }

    public abstract boolean hasEnrolledBio();

    public abstract void startBiometric(BiometricPrompt.Builder promptBuilder);

    /**
     * Posts to the main looper and holds the activity weakly, so a pending timeout does not keep a
     * destroyed screen in memory.
     */
    public static class FingerSettingHandler extends Handler {
        public final WeakReference<BioBaseActivity> activityRef;

        public FingerSettingHandler(BioBaseActivity activity) {
            super(Looper.getMainLooper());

            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger2.info(TAG, "FingerSettingHandler handleMessage " + activityRef.get());
            // The screen has already been collected, so there is no one left to notify.
            if (null == activityRef.get()) {
                return;
            }
            // noinspection ConstantConditions
            activityRef.get().triggerCallback(BiometricResult.ResultCode.TIMEOUT);
        }
    }
}
