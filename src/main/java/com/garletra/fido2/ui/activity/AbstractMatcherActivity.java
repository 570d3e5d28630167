/*
 * Base screen for one biometric match. launch packs an AuthRequest and a result messenger into an
 * Intent, and onCreate reads both back. onCreate also registers with ClientManager so that closing
 * the calling client cancels the screen. The getters expose fields of the request and return null,
 * false or 0 when it is absent. Every outcome goes through triggerCallback, which sends one
 * BiometricResult through the messenger, calls the subclass's cancelBiometric and finishes; later
 * calls only log a warning.
 */
package com.garletra.fido2.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import auth.transport.AuthMethod;
import auth.transport.AuthRequest;
import auth.transport.BiometricResult;
import auth.transport.InternalMessenger;
import app.transport.OperationType;
import app.util.Logger2;
import fido.client.api.ClientManager;

public abstract class AbstractMatcherActivity extends FragmentActivity implements
        ClientManager.ClientCloseListener {
    private static final String TAG = "AbstractMatcherActivity";

    /**
     * Keys shared by launch and onCreate; both values travel as Parcelable extras, so a key
     * changed in one place must change in the other.
     */
    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_CALLBACK = "callback";

    /**
     * The context may be an Activity, a Service or the application; only non-Activity contexts get
     * the new-task flag.
     */
    public static void launch(Context context,
            AuthRequest data,
            InternalMessenger<BiometricResult> messenger,
            Class<? extends Activity> clazz) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(EXTRA_CALLBACK, messenger);

        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context requires a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private AuthRequest biometricData;

    private InternalMessenger<BiometricResult> callbackMessenger;

    /**
     * Set once by the first triggerCallback and never reset, so each screen instance delivers at
     * most one result.
     */
    private volatile boolean isReturned;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing this stays null; the getters below fall back to null, false or 0
        // in that case.
        biometricData = getIntent().getParcelableExtra(EXTRA_DATA);
        callbackMessenger = getIntent().getParcelableExtra(EXTRA_CALLBACK);

        // register the lifecycle callback to check if the client calling activity is closed
        ClientManager.getInstance()
                .registerClientCallbacks(biometricData.getUserId(), this);
    }

    @Override
    public void onDestroy() {
        // Unregistering here means ClientManager no longer calls onClientClosed on a destroyed
        // screen.
        super.onDestroy();
        // unregister the lifecycle callback
        ClientManager.getInstance().unregisterClientCallbacks(this);

    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then CANCEL is reported; if a result was already
        // sent, triggerCallback only logs.
        super.onBackPressed();
        Logger2.info(TAG, "onBackPressed");
        triggerCallback(BiometricResult.ResultCode.CANCEL);
    }

    @Override
    public void onClientClosed() {
        // Called through ClientManager when the client that asked for the match goes away; the
        // request is reported as cancelled.
        Logger2.info(TAG, "onClientClosed");
        triggerCallback(BiometricResult.ResultCode.CANCEL);
    }

    public byte[] getChallenge() {
        byte[] challenge = null;
        if (null != biometricData) {
            challenge = biometricData.getChallenge();
        }
        return challenge;
    }

    /**
     * Returns 0L when there is no request, which cannot be told apart from a challenge whose value
     * really is zero.
     */
    public long getChallengeLong() {
        long challenge = 0L;
        if (null != biometricData) {
            challenge = biometricData.challengeAsLong();
        }
        return challenge;
    }

    /**
     * Reads the request's shield token through its OrNull variant; getRpAlias reads the same token
     * through getShieldToken.
     */
    public String getTitleText() {
        String titleText = null;
        if (null != biometricData) {
            titleText = biometricData.getShieldTokenOrNull();
        }

        return titleText;
    }

    public AuthMethod getMatcherType() {
        AuthMethod matcherType = null;
        if (null != biometricData) {
            matcherType = biometricData.getAuthMethod();
        }

        return matcherType;
    }

    /**
     * The credential id is taken from the request's secret.
     */
    public byte[] getCredentialId() {
        byte[] credentialId = null;
        if (null != biometricData) {
            credentialId = biometricData.getSecret();
        }

        return credentialId;
    }

    /**
     * The relying party id is taken from the request's label.
     */
    public String getRpId() {
        String rpId = null;
        if (null != biometricData) {
            rpId = biometricData.getLabel();
        }

        return rpId;
    }

    public boolean isPasskey() {
        boolean isPasskey = false;
        if (null != biometricData) {
            isPasskey = biometricData.isPasskey();
        }

        return isPasskey;
    }

    public String getSubtitleText() {
        String subtitleText = null;
        if (null != biometricData) {
            subtitleText = biometricData.getDisplayLabel();
        }

        return subtitleText;
    }

    public String getTransactionText() {
        String transactionText = null;
        if (null != biometricData) {
            transactionText = biometricData.getSessionId();
        }

        return transactionText;
    }

    public OperationType getOperation() {
        OperationType operationType = null;
        if (null != biometricData) {
            operationType = biometricData.getAuthMode();
        }

        return operationType;
    }

    public String getRpAlias() {
        String rpAlias = null;
        if (null != biometricData) {
            rpAlias = biometricData.getShieldToken();
        }

        return rpAlias;
    }

    /**
     * One byte array per payload, or null when there is no request.
     */
    public byte[][] getLogoPackage() {
        byte[][] logoPackage = null;
        if (null != biometricData) {
            logoPackage = biometricData.getPayloads();
        }

        return logoPackage;
    }

    /**
     * Called by triggerCallback after the result is sent and before finish. It can run on a
     * non-main thread when the result comes from a listener on an executor.
     */
    public abstract void cancelBiometric();

    /**
     * synchronized makes the check and set of isReturned atomic, so racing callers such as a
     * prompt executor thread and the main thread send one result. The lock is reentrant, so a
     * nested call made from cancelBiometric finds the flag already set and returns.
     */
    public synchronized void triggerCallback(BiometricResult.ResultCode resultCode) {
        Logger2.info(TAG, "triggerCallback " + resultCode);
        if (isReturned) {
            Logger2.warn(TAG, "triggerCallback already return");
            return;
        }
        isReturned = true;

        // The result is sent before cancelBiometric, so the caller receives the code chosen here.
        callbackMessenger.sendResult(new BiometricResult(resultCode));
        cancelBiometric();
        Logger2.info(TAG, "triggerCallback end");
        finish();
    }

    /**
     * Same single-delivery rules as the method above, but the result also carries errInfo.
     */
    public synchronized void triggerCallback(BiometricResult.ResultCode resultCode, String errInfo) {
        Logger2.info(TAG, "triggerCallback " + resultCode);
        if (isReturned) {
            Logger2.warn(TAG, "triggerCallback already return");
            return;
        }
        isReturned = true;

        callbackMessenger.sendResult(new BiometricResult(resultCode, errInfo));
        cancelBiometric();
        Logger2.info(TAG, "triggerCallback end");
        finish();
    }
}
