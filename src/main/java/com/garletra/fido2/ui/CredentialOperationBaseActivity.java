/*
 * Gates a credential create or get flow behind three device checks and guides the user through any
 * that fail before the subclass continues. Each onResume re-runs the checks in order until all
 * pass: enrolled fingerprints, an account of the queried type, and automatic sync for that
 * account. It then records PASS and calls onPassPreconditionCheck. A failing check shows one guide
 * dialog and records its step, so later resumes during the same guiding step do not show it again.
 * Leaving the screen for anything but a guide page sends CANCEL through the messenger from the
 * launch intent and finishes the activity.
 */
package com.garletra.fido2.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;

import app.device.NotchHelper;

import miuix.appcompat.app.AlertDialog;

import app.util.Logger2;

import resids.ResIds;

import java.lang.ref.WeakReference;

import auth.transport.InternalMessenger;
import auth.transport.PasskeyResult;

/**
 * 凭据创建和凭据获取前的资源条件检查
 * <p>
 * 包括：
 * 1、已录入本机生物特征信息的检查；
 * 2、是否登陆账号的检查；
 * 3、账号是否开启云同步的检查；
 */
public abstract class CredentialOperationBaseActivity extends Activity {

    /**
     * 生物特征引导录入
     */
    private AlertDialog mGuideEnrolledBioDialog;

    /**
     * 账户登陆引导
     */
    private AlertDialog mGuideLoginAccountDialog;

    /**
     * 自动填充云同步开启引导
     */
    private AlertDialog mGuideOpenSyncDialog;

    /**
     * 构造好的添加账户回调
     */
    private AddAccountCallback mAddAccountCallback;

    /**
     * 当前引导所处的步骤
     */
    private PreconditionStep mCurPreconditionCheckStep = PreconditionStep.UNCHECK;

    /**
     * Messenger read from the launch intent under EXTRA_CALLBACK; it may be null, so each send in
     * this class checks it first.
     */
    public InternalMessenger<PasskeyResult> mCallbackMsg;

    /**
     * 名称
     */
    public final String TAG = getClass().getSimpleName();

    /**
     * 当跳转至引导页面时不结束当前CredentialOperationBaseActivity
     */
    private boolean mStartGuideFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //非阻塞式的绑定的回调
        mCallbackMsg = getIntent().getParcelableExtra(EXTRA_CALLBACK);
        //开启对全面屏手机的兼容
        NotchHelper.applyNotchMode(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dialogs are dismissed so none stays attached to a destroyed window, and the callback's
        // weak reference is cleared so a late account reply finds no activity and returns early.
        if (mGuideEnrolledBioDialog != null) {
            mGuideEnrolledBioDialog.dismiss();
        }
        if (mGuideLoginAccountDialog != null) {
            mGuideLoginAccountDialog.dismiss();
        }
        if (mGuideOpenSyncDialog != null) {
            mGuideOpenSyncDialog.dismiss();
        }
        if (mAddAccountCallback != null) {
            mAddAccountCallback.clear();
            mAddAccountCallback = null;
        }
        mGuideEnrolledBioDialog = null;
        mGuideLoginAccountDialog = null;
        mGuideOpenSyncDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, "onResume>>>mCurPreconditionCheckStep=" + mCurPreconditionCheckStep);
        // Once PASS is set, later resumes skip the checks. For example, without fingerprints the
        // first resume shows the fingerprint dialog and returns false; after the user enrolls and
        // comes back, the next resume passes that check and moves on to the account check.
        if (mCurPreconditionCheckStep != PreconditionStep.PASS
                && checkCredentialOperationPreconditionAndGuide()) {
            mCurPreconditionCheckStep = PreconditionStep.PASS;
            // 无录入本机生物特征信息，未登陆账号，未打开云同步开关这些检查都通过时执行后续Fido流程
            onPassPreconditionCheck();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //设置成false
        mStartGuideFlag = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        //沒有結束，且mStartGuideFlag是false，需要cancel
        if (!mStartGuideFlag && !isFinishing()) {
            // Each guide launch sets mStartGuideFlag just before startActivity, so stopping to
            // show a guide page keeps this activity alive; any other stop, such as going to the
            // background, cancels the flow.
            if (mCallbackMsg != null) {
                mCallbackMsg.sendResult(new PasskeyResult(PasskeyResult.PasskeyOutcome.CANCEL));
            }
            finish();
        }
    }

    /**
     * 三个条件都通过以后的回调方法
     */
    public abstract void onPassPreconditionCheck();

    /**
     * 当前操作类型：凭据创建或凭据读取
     */
    public abstract OperationType getOperationType();

    public enum OperationType {
        CREATE,
        GET
    }

    /**
     * 凭据创建和获取前的前提条件检查：
     * 1、已录入本机生物特征信息的检查；
     * 2、是否登陆账号的检查；
     * 3、账号是否开启云同步的检查；
     *
     * @return true = 无录入本机生物特征信息，未登陆账号，未打开云同步开关这些检查都通过了
     */
    private boolean checkCredentialOperationPreconditionAndGuide() {
        // Short-circuit order matters: the account check runs only after fingerprints pass, and
        // the sync check only after an account exists. A null type makes this return false without
        // showing any guide.
        OperationType type = getOperationType();
        Logger2.info(TAG, "checkCredentialOperationPreconditionAndGuide>>>type=" + type);
        return type == OperationType.CREATE || type == OperationType.GET
                ? checkHasEnrolledBioAndGuide() && checkHasAccountAndGuide() && checkHasOpenSyncAndGuide()
                : false;
    }

    /**
     * 录入生物特征信息前提条件检查
     *
     * @return true = 录入生物特征信息
     */
    private boolean checkHasEnrolledBioAndGuide() {
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        boolean hasEnrolledFingerprints = fingerprintManager.hasEnrolledFingerprints();
        Logger2.info(TAG, "checkHasOpenSyncAdnGuide>>>hasEnrolledFingerprints=" + hasEnrolledFingerprints);
        // With fingerprints present, an earlier fingerprint dialog is dismissed; without them,
        // while already guiding here, false is returned without a second dialog.
        if (hasEnrolledFingerprints) {
            dismissGuideEnrolledBioDialog();
            return true;
        } else if (mCurPreconditionCheckStep == PreconditionStep.GUIDING_BIO) {
            return false;
        } else {
            mCurPreconditionCheckStep = PreconditionStep.GUIDING_BIO;
            mGuideEnrolledBioDialog = createGuideDialog(StringRes.bioGuideTitle, StringRes.bioGuideMessage, StringRes.bioGuidePositiveButton);
            mGuideEnrolledBioDialog.show();
            // The settings page is started with the guide flag set, so onStop keeps this activity
            // alive while the user enrolls.
            mGuideEnrolledBioDialog.m(-1).setOnClickListener(v -> {
                Intent intent = new Intent("android.settings.FINGERPRINT_SETUP");
                intent.setPackage("com.android.settings");
                intent.addFlags(268468224);
                mStartGuideFlag = true;
                startActivity(intent);
            });
            return false;
        }
    }

    private void dismissGuideEnrolledBioDialog() {
        if (mGuideEnrolledBioDialog != null) {
            mGuideEnrolledBioDialog.dismiss();
            mGuideEnrolledBioDialog = null;
        }
    }

    /**
     * 判断是否已登录账号的检查，根据情况引导用户登录账号
     */
    private boolean checkHasAccountAndGuide() {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        // Any account of the queried type counts as logged in; the first such account is the one
        // whose sync is checked later.
        if (accountManager.getAccountsByType("com.xiaomi").length > 0) {
            dismissGuideLoginAccountDialog();
            return true;
        } else if (mCurPreconditionCheckStep == PreconditionStep.GUIDING_LOGIN_ACCOUNT) {
            return false;
        } else {
            mCurPreconditionCheckStep = PreconditionStep.GUIDING_LOGIN_ACCOUNT;
            int titleStringRes = StringRes.createGuideTitle;
            int messageStringRes = StringRes.createGuideMessage;
            int btnPositiveStringRes = StringRes.createGuidePositiveButton;
            // GET requests use request-specific title, message and button texts; CREATE keeps the
            // creation texts.
            if (getOperationType() != OperationType.CREATE) {
                titleStringRes = StringRes.requestGuideTitle;
                messageStringRes = StringRes.requestLoginAccountMessage;
                btnPositiveStringRes = StringRes.requestGuidePositiveButton;
            }
            mGuideLoginAccountDialog = createGuideDialog(titleStringRes, messageStringRes, btnPositiveStringRes);
            mGuideLoginAccountDialog.show();
            // The callback holds the activity only weakly, so a reply that arrives after destroy
            // is dropped.
            mAddAccountCallback = new AddAccountCallback(this);
            mGuideLoginAccountDialog.m(-1).setOnClickListener(v -> {
                // addAccount runs asynchronously and reports to mAddAccountCallback; with a null
                // activity, any login screen comes back as an intent in the result bundle for the
                // callback to start.
                accountManager.addAccount("com.xiaomi", null, null, null, null, CredentialOperationBaseActivity.this.mAddAccountCallback, null);
            });
            return false;
        }
    }

    private void dismissGuideLoginAccountDialog() {
        if (mGuideLoginAccountDialog != null) {
            mGuideLoginAccountDialog.dismiss();
            mGuideLoginAccountDialog = null;
        }
    }

    public static class AddAccountCallback implements AccountManagerCallback<Bundle> {
        public final WeakReference<CredentialOperationBaseActivity> activityRef;

        public AddAccountCallback(CredentialOperationBaseActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void clear() {
            activityRef.clear();
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // A cleared or collected reference means the activity is gone, so nothing is started.
            CredentialOperationBaseActivity activity = activityRef.get();
            if (activity == null) {
                Logger2.info("AddAccountCallback", "activity is destroy");
                return;
            }
            try {
                // getResult throws if the add-account operation failed or was cancelled; such
                // exceptions are only logged and the dialog stays up.
                Bundle result = future.getResult();
                // Only an Intent under the key "intent" is started, with the guide flag set first
                // so onStop does not cancel the flow.
                if (result != null && result.get("intent") != null && (result.get("intent") instanceof Intent)) {
                    Intent intent = (Intent) result.get("intent");
                    activity.mStartGuideFlag = true;
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                Logger2.info("AddAccountCallback", "addAccountResult>>>exception when add login account: " + e);
            }
        }
    }

    /**
     * 判断是否开启了云同步功能
     */
    private boolean checkHasOpenSyncAndGuide() {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        // Reached only after checkHasAccountAndGuide returned true in the same chain, so the
        // account array is not empty here.
        Account account = accountManager.getAccountsByType("com.xiaomi")[0];
        // Sync is judged by the automatic-sync setting of that account for the authority string
        // shown.
        boolean isSyncOpen = ContentResolver.getSyncAutomatically(account, "miui.autofill");
        Logger2.info(TAG, "checkHasOpenSyncAndGuide>>>isSyncOpen=" + isSyncOpen);
        if (isSyncOpen) {
            dismissGuideOpenSyncDialog();
            return true;
        } else if (mCurPreconditionCheckStep == PreconditionStep.GUIDING_OPEN_SYNC) {
            return false;
        } else {
            int titleStringRes = StringRes.createGuideTitle;
            int messageStringRes = StringRes.createGuideMessage;
            int btnPositiveStringRes = StringRes.createGuidePositiveButton;
            if (getOperationType() != OperationType.CREATE) {
                titleStringRes = StringRes.requestGuideTitle;
                messageStringRes = StringRes.requestOpenSyncMessage;
                btnPositiveStringRes = StringRes.requestGuidePositiveButton;
            }
            mGuideOpenSyncDialog = createGuideDialog(titleStringRes, messageStringRes, btnPositiveStringRes);
            mGuideOpenSyncDialog.show();
            mGuideOpenSyncDialog.m(-1).setOnClickListener(v -> {
                CredentialOperationBaseActivity.this.goToOpenSync();
            });
            // Arriving straight from the login step means the user just added an account, so the
            // sync page is opened right away besides showing the dialog; the step is updated only
            // afterwards because this test reads its previous value.
            if (mCurPreconditionCheckStep == PreconditionStep.GUIDING_LOGIN_ACCOUNT) {
                goToOpenSync();
            }
            mCurPreconditionCheckStep = PreconditionStep.GUIDING_OPEN_SYNC;
            return false;
        }
    }

    private void goToOpenSync() {
        Intent intent = new Intent(CONTENT_CATCHER_OPEN_SYNC_ACTION);
        intent.setPackage(CONTENT_CATCHER_PACKAGE);
        intent.putExtra(CONTENT_CATCHER_KEY_CHECK_AUTH, true);
        // The sync page starts only if some activity resolves the intent; otherwise only a log
        // line is written and the dialog stays up.
        ResolveInfo resolveInfo = this.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo != null) {
            mStartGuideFlag = true;
            startActivity(intent);
        } else {
            Logger2.info(TAG, "resolveInfo is null");
        }
    }

    private void dismissGuideOpenSyncDialog() {
        if (mGuideOpenSyncDialog != null) {
            mGuideOpenSyncDialog.dismiss();
            mGuideOpenSyncDialog = null;
        }
    }

    /**
     * The checks compare only the GUIDING values to avoid re-showing a dialog; UNCHECK is the
     * start value and PASS makes onResume skip all checks.
     */
    public enum PreconditionStep {
        UNCHECK,
        GUIDING_BIO,
        GUIDING_LOGIN_ACCOUNT,
        GUIDING_OPEN_SYNC,
        PASS
    }

    /**
     * The negative button cancels the whole flow: it sends CANCEL when a messenger exists and
     * finishes the activity. The button text from btnPositiveStringRes is set with a null
     * listener, and each caller attaches its own action to the shown dialog.
     */
    private AlertDialog createGuideDialog(int titleStringRes, int messageStringRes, int btnPositiveStringRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ResIds.dialogTheme);
        builder.c(false);
        builder.o(titleStringRes);
        builder.f(messageStringRes);
        builder.h(StringRes.guideNegativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mCallbackMsg != null) {
                    mCallbackMsg.sendResult(new PasskeyResult(PasskeyResult.PasskeyOutcome.CANCEL));
                }
                CredentialOperationBaseActivity.this.finish();
            }
        });
        builder.l(btnPositiveStringRes, null);
        return builder.a();
    }

    /**
     * 开启云同步页面所在的应用、action及参数
     */
    public static final String CONTENT_CATCHER_PACKAGE = "com.miui.contentcatcher";
    public static final String CONTENT_CATCHER_OPEN_SYNC_ACTION = "com.miui.contentcatcher.action.OPEN_SYNC";
    public static final String CONTENT_CATCHER_KEY_CHECK_AUTH = "check_auth";
    public static final int AUTOFILL_SYNC_ON = 1;

    // mCallbackMsg的标记
    public static final String EXTRA_CALLBACK = "callback";
}
