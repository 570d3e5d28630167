/*
 * Activity that runs one hybrid authentication session started from a QR code. onCreate waits for
 * the keyguard to unlock, using a receiver for ACTION_USER_PRESENT, before calling init. init
 * checks for the main space and a QR code, shows a loading dialog with a 30-second timeout, and
 * starts the HybridClient with a LocalAuthStrategy. The view callbacks hide the loading dialog and
 * add a QRAuthenticatorFragment or launch a matcher activity; the rest show a permission or
 * completion dialog, or toast and finish. The final byte status arrives in onCompleted, which
 * shows a toast or dialog and finishes unless a dialog still waits for the user.
 */
package com.garletra.fido2.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garletra.fido2.client.ActivityState;
import com.garletra.fido2.ui.activity.AbstractMatcherActivity;

import fido.client.api.ClientManager;
import fido.client.api.CompletionCallback;
import fido.client.api.HybridClient;

import fido.auth.fragment.QRAuthenticatorFragment;

import app.device.NotchHelper;
import app.device.SupportHelper;

import app.util.Logger2;

import app.auth3.LocalAuthStrategy;

import app.transport.OperationType;

import resids.ResIds;

import permission.ActivityManagerHelper;

import auth.transport.AuthEnrollment;
import auth.transport.AuthRequest;
import auth.transport.AuthSession;
import auth.transport.BiometricResult;
import auth.transport.CredentialSet;
import auth.transport.InternalMessenger;
import auth.transport.PasskeyResult;
import auth.transport.SafetyKeyResult;

import java.util.List;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.y_2;

public class QRAuthenticatorActivity extends FragmentActivity implements CompletionCallback<Byte> {
    private static final String TAG = "QRAuthenticatorActivity";
    /**
     * 30 * 1000 = 30000 ms: how long after showLoadingDialog the mDismissCallback check runs.
     */
    public final static long DEFAULT_LOADING_TIMEOUT_MILLIS = 30 * 1000; //ms
    public static final int AUTOFILL_SYNC_ON = 1;
    private AlertDialog mEmptyPasskeyDialog;
    /**
     * Holds the dialog built in onListResult that offers to open the app's permission settings.
     */
    private AlertDialog mGuideOpenBleDialog;
    private AlertDialog mFinishDialog;
    private y_2 mLoadingDialog;
    private HybridClient mClient;
    private ScreenUnlockReceiver mScreenUnlockReceiver;
    private FragmentManager mFragmentManager;
    /**
     * Bound to the main looper so the timeout runnable runs on the UI thread, where the dialogs
     * live.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onPasskeyCreationView, from getDescription and getRequestId, and used as the two
     * format arguments of the creation dialog in onPasskeyFinish.
     */
    private String mUserDisplayName;
    private String mRpId;
    /**
     * Built in onCreate before init can run, whether init runs at once or after unlock, and handed
     * to the client in init.
     */
    private ActivityState mActivityState;
    private final Runnable mDismissCallback = new Runnable() {
        @Override
        public void run() {
            // Acts only while the loading dialog is still up, the activity is alive and a client
            // exists; since dismissLoadingDialog nulls mLoadingDialog, any callback that hides the
            // dialog also disarms this timeout.
            if (mLoadingDialog != null && mLoadingDialog.isShowing() && !isFinishing() && !isDestroyed() && mClient != null) {
                mClient.cancel();
                Toast.makeText(QRAuthenticatorActivity.this, StringRes.clientShutdown, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    /**
     * Checked first in onFailure, ahead of the status values, so it gets its own toast.
     */
    public static class HybridException extends Exception {
    }

    /**
     * Packs the operation number (0 from onPasskeyCreationView, 1 from onPasskeyRequestView), the
     * data and the callback messenger into the fragment's arguments. It then adds the fragment
     * under one fixed tag, so a later call replaces it.
     */
    private void addAuthenticatorFragment(int operation, Parcelable parcelable, InternalMessenger<PasskeyResult> callbackMsg) {
        Bundle args = new Bundle();
        args.putInt("operation", operation);
        args.putParcelable("data", parcelable);
        args.putParcelable("callback", callbackMsg);

        Fragment fragment = new QRAuthenticatorFragment();
        fragment.setArguments(args);
        addFragment(fragment, "QRAuthenticatorFragment");
    }

    /**
     * Returns true only when at least one account of the fixed type exists and automatic sync for
     * the fixed authority is on for the first of them; later accounts are not consulted.
     */
    private boolean checkHasAccountAndOpenSync() {
        boolean isOpen = false;
        String msg = null;
        AccountManager mAccountManager = AccountManager.get(getApplicationContext());
        Account[] accounts = mAccountManager.getAccountsByType("com.xiaomi");
        if (accounts.length == 0) {
            msg = "account is null";
        } else {
            isOpen = true == android.content.ContentResolver.getSyncAutomatically(accounts[0], "miui.autofill");
            msg = "checkHasOpenSyncAndGuide>>>isSyncOpen=" + isOpen;
        }

        Logger2.info(TAG, msg);
        return isOpen;
    }

    private void init() {
        // Outside the main space the activity toasts and closes before any client is created.
        if (!SupportHelper.isInMainSpace(this)) {
            Toast.makeText(this, StringRes.notInMainSpace, Toast.LENGTH_LONG).show();
            Logger2.info(TAG, "isInMainSpace>>>false");
            finish();
            return;
        }

        mFragmentManager = getSupportFragmentManager();
        mClient = ClientManager.getInstance().getQrAuthenticatorClient(this, getIntent());
        // An intent without a hybrid QR code ends the activity with no dialog shown.
        if (!mClient.hasQrCode()) {
            Logger2.error(TAG, "Not a hybrid QR code,finish");
            finish();
            return;
        }
        // The dialog is shown and the timeout armed before execute, so a session that never
        // reaches a view callback is cancelled after 30 seconds.
        showLoadingDialog();
        mClient.addCompletedListener(this);
        mClient.addActivityState(mActivityState);

        mClient.execute(new LocalAuthStrategy(QRAuthenticatorActivity.this) {

            @Override
            public void onListResult(List<String> blEaList) {
                String cur = null;
                // Only the first list entry is read; an empty string there leaves cur null.
                if (!TextUtils.isEmpty(blEaList.get(0))) {
                    cur = blEaList.get(0);
                }
                // Toasts and finishes when the first entry is empty or ActivityManagerHelper says
                // a rationale should be shown; only otherwise is the settings guide offered.
                if (TextUtils.isEmpty(cur) || ActivityManagerHelper.shouldShowPermissionRationale(QRAuthenticatorActivity.this, blEaList.get(0))) {
                    Toast.makeText(QRAuthenticatorActivity.this, StringRes.permissionRequired, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // Guide the user to the app permission settings
                    AlertDialog.Builder builder = new AlertDialog.Builder(QRAuthenticatorActivity.this, ResIds.dialogTheme);
                    builder.f(StringRes.permissionGuideMessage);
                    builder.l(StringRes.goToSettings, (dia, i) -> {
                        // Starts a permission-editor action in a fixed package, passing this app's
                        // package name, then finishes.
                        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
                        intent.putExtra("extra_pkgname", getPackageName());
                        intent.setPackage("com.miui.securitycenter");
                        QRAuthenticatorActivity.this.startActivity(intent);
                        QRAuthenticatorActivity.this.finish();
                    });
                    // Each lambda given to this builder finishes the activity, so every way out of
                    // the dialog closes it.
                    builder.h(StringRes.cancel, (dialog, i) -> finish());
                    builder.i(dialog -> finish());
                    mGuideOpenBleDialog = builder.a();
                    mGuideOpenBleDialog.show();
                }
            }

            @Override
            public void onFailure(HybridClient.HybridStatus status, Exception exception) {
                Logger2.info(TAG, "onHybridError status:" + status + ", exception: " + exception);

                // Statuses other than the two named ones get no toast, but every failure still
                // finishes.
                if (exception instanceof HybridException) {
                    Toast.makeText(QRAuthenticatorActivity.this, StringRes.hybridError, Toast.LENGTH_LONG).show();
                } else if (status == HybridClient.HybridStatus.ERROR_CABLE_CONNECT) {
                    Toast.makeText(QRAuthenticatorActivity.this, StringRes.cableConnectError, Toast.LENGTH_LONG).show();
                } else if (status == HybridClient.HybridStatus.CLIENT_SHUTDOWN) {
                    Toast.makeText(QRAuthenticatorActivity.this, StringRes.clientShutdown, Toast.LENGTH_LONG).show();
                }

                finish();
            }

            @Override
            public void onBiometricView(AuthRequest authData, InternalMessenger<BiometricResult> matcherCallback) {
                Logger2.info(TAG, "onBiometricView");
                // Each view callback hides the loading dialog first, which also disarms the
                // pending timeout.
                dismissLoadingDialog();
                AbstractMatcherActivity.launch(QRAuthenticatorActivity.this, authData, matcherCallback, authData.getActivityClass());
            }

            @Override
            public void onPasskeyCreationView(AuthSession authData, InternalMessenger<PasskeyResult> callbackMsg) {
                Logger2.info(TAG, "onPasskeyCreationView");
                dismissLoadingDialog();
                mRpId = authData.getRequestId();
                mUserDisplayName = authData.getDescription();
                addAuthenticatorFragment(0, authData, callbackMsg);
            }

            @Override
            public void onPasskeyRequestView(CredentialSet authData, InternalMessenger<PasskeyResult> messenger) {
                Logger2.info(TAG, "onPasskeyRequestView");
                dismissLoadingDialog();
                addAuthenticatorFragment(1, authData, messenger);
            }

            @Override
            public void onSafetyKeyCreationView(AuthEnrollment enroll, InternalMessenger<SafetyKeyResult> callback) {
                Logger2.info(TAG, "onSafetyKeyCreationView");
                // Safety-key creation is not handled here: the user gets a toast and the activity
                // closes.
                Toast.makeText(QRAuthenticatorActivity.this, StringRes.safetyKeyUnsupported, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onPasskeyFinish(OperationType operation) {
                Logger2.info(TAG, "PasskeyFinish");
                // Only REG shows a dialog; for any other operation this callback does nothing, and
                // onCompleted decides when to close.
                if (operation == OperationType.REG) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(QRAuthenticatorActivity.this, ResIds.dialogTheme);
                    builder.o(StringRes.passkeyCreatedTitle);
                    builder.l(StringRes.confirm, (dialog, which) -> finish());
                    builder.g(String.format(getResources().getString(StringRes.passkeyCreatedMessage), mUserDisplayName, mRpId));
                    builder.i(dialog -> finish());
                    // Posting defers the dialog to a later main-thread pass, and isFinishing is
                    // checked then. If onCompleted has already run, it found mFinishDialog null
                    // and finished, so the post skips the dialog.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                Logger2.info(TAG, "showFinishDialog");
                                mFinishDialog = builder.a();
                                mFinishDialog.show();
                            } else {
                                Logger2.info(TAG, "activity is not alive");
                            }
                        }

                    });
                }
            }
        });
    }

    private boolean isScreenLocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardLocked();
    }

    /**
     * 添加fragment，同名的去掉
     */
    public void addFragment(Fragment fragment, String name) {
        Logger2.info(TAG, "addFragment:" + name);
        Fragment oldFragment = mFragmentManager.findFragmentByTag(name);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (oldFragment != null) {
            Logger2.warn(TAG, "addFragment find fragment:" + oldFragment);
            ft.remove(oldFragment);
        }
        ft.add(ViewIds.fragmentContainer, fragment, name);
        // commitAllowingStateLoss avoids the exception a normal commit throws after state is
        // saved, at the cost that this change can be lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }

    public void dismissGuideDialog() {
        // Each dismiss helper nulls its field after dismissing, so repeated calls do nothing and
        // the isShowing checks in onCompleted see no stale dialog.
        if (mGuideOpenBleDialog != null) {
            mGuideOpenBleDialog.dismiss();
            mGuideOpenBleDialog = null;
        }
    }

    public void dismissEmptyPasskeyDialog() {
        if (mEmptyPasskeyDialog != null) {
            mEmptyPasskeyDialog.dismiss();
            mEmptyPasskeyDialog = null;
        }
    }

    public void dismissFinishDialog() {
        if (mFinishDialog != null) {
            mFinishDialog.dismiss();
            mFinishDialog = null;
        }
    }

    @Override
    public void onCompleted(Byte result) {
        Logger2.info(TAG, "onCompleted: " + result);
        byte value = result.byteValue();
        // Value 46 leads to the sync check; 48 shows one toast; 0 and 39 show nothing; every other
        // value shows the generic failure toast.
        if (value == 46) {
            // No passkey available
            if (!checkHasAccountAndOpenSync()) {
                Intent intent = new Intent("com.xiaomi.fido.FIDO_CREDENTIAL_GET");
                intent.setPackage(getPackageName());
                startActivity(intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(QRAuthenticatorActivity.this, ResIds.dialogTheme);
                builder.o(StringRes.noPasskeyTitle);
                builder.l(StringRes.confirm, (dialog, which) -> finish());
                builder.f(StringRes.noPasskeyMessage);
                builder.i(dialog -> finish());
                mEmptyPasskeyDialog = builder.a();
                mEmptyPasskeyDialog.show();
            }
        } else if (value == 48) {
            Toast.makeText(QRAuthenticatorActivity.this, StringRes.authenticatorUnavailable, Toast.LENGTH_LONG).show();
        } else if (value != 0 && value != 39) {
            Toast.makeText(QRAuthenticatorActivity.this, StringRes.operationFailed, Toast.LENGTH_LONG).show();
        }
        // Stay open while a dialog is waiting for the user
        if ((mFinishDialog == null || !mFinishDialog.isShowing()) && (mEmptyPasskeyDialog == null || !mEmptyPasskeyDialog.isShowing())) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info(TAG, "onCreate " + this);
        setContentView(LayoutRes.activityQrAuthenticator);
        NotchHelper.applyNotchMode(this);

        mActivityState = new ActivityState(this);
        // Wait for the screen to be unlocked before starting
        if (isScreenLocked()) {
            mScreenUnlockReceiver = new ScreenUnlockReceiver();

            IntentFilter userPresentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            registerReceiver(mScreenUnlockReceiver, userPresentFilter);
        } else {
            init();
        }
    }

    public class ScreenUnlockReceiver extends BroadcastReceiver {
        private ScreenUnlockReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                // Unregisters itself and clears the field so onDestroy does not unregister it a
                // second time, which would throw.
                unregisterReceiver(mScreenUnlockReceiver);
                mScreenUnlockReceiver = null;
                init();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All dialogs are dismissed so their windows do not leak, and the pending timeout is
        // removed so it cannot run after destruction.
        dismissLoadingDialog();
        dismissGuideDialog();
        dismissFinishDialog();
        dismissEmptyPasskeyDialog();
        if (mScreenUnlockReceiver != null) {
            unregisterReceiver(mScreenUnlockReceiver);
        }
        mHandler.removeCallbacks(mDismissCallback);

        Logger2.info(TAG, "onDestroy " + this);
    }

    public void showLoadingDialog() {
        // Shows only when not already showing; a dialog is built once and reused until
        // dismissLoadingDialog clears it.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            if (mLoadingDialog == null) {
                mLoadingDialog = new y_2(this, ResIds.dialogTheme);
                mLoadingDialog.M(getString(StringRes.loadingMessage));
                // Touches outside are ignored, and cancelling the dialog finishes the activity.
                mLoadingDialog.setCanceledOnTouchOutside(false);
                mLoadingDialog.setOnCancelListener(dialog -> finish());
            }
            mLoadingDialog.show();
            // Every show posts another timed run of mDismissCallback.
            mHandler.postDelayed(mDismissCallback, DEFAULT_LOADING_TIMEOUT_MILLIS);
        }
    }

    public void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }
}
