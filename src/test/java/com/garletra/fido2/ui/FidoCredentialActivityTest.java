package com.garletra.fido2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import auth.transport.CredentialSet;
import auth.transport.InternalMessenger;
import auth.transport.PasskeyResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The passkey screens' checks for a fingerprint, an account and sync, with their guides. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FidoCredentialActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<PasskeyResult> results = new ArrayList<>();
    private final InternalMessenger<PasskeyResult> callback =
            new InternalMessenger<>(new Handler(Looper.getMainLooper(), msg -> results.add((PasskeyResult) msg.obj)));

    private String guideMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void enrollFingerprint() {
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setDefaultFingerprints(1);
    }

    private void resume(ActivityController<?> controller) {
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createGuidesThroughFingerprintAccountAndSyncThenContinues() {
        Intent intent = new Intent(FidoCredentialCreateActivity.INTENT_ACTION).putExtra("callback", callback);
        ActivityController<FidoCredentialCreateActivity> controller =
                Robolectric.buildActivity(FidoCredentialCreateActivity.class, intent).setup();
        assertEquals(context.getString(StringRes.bioGuideMessage), guideMessage());

        resume(controller);
        assertTrue(results.isEmpty());
        enrollFingerprint();
        resume(controller);
        assertEquals(context.getString(StringRes.createGuideMessage), guideMessage());

        Account account = new Account("user", "com.xiaomi");
        shadowOf(AccountManager.get(context)).addAccount(account);
        resume(controller);
        assertTrue(results.isEmpty());
        assertFalse(controller.get().isFinishing());

        ContentResolver.setSyncAutomatically(account, "miui.autofill", true);
        resume(controller);
        assertEquals(1, results.size());
        assertEquals(PasskeyResult.PasskeyOutcome.CONTINUE, results.get(0).outcome);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void getWithEverythingSetUpContinuesWithTheChosenCredential() {
        enrollFingerprint();
        Account account = new Account("user", "com.xiaomi");
        shadowOf(AccountManager.get(context)).addAccount(account);
        ContentResolver.setSyncAutomatically(account, "miui.autofill", true);
        CredentialSet.Credential chosen = new CredentialSet.Credential("cred-1", new byte[]{1, 2});
        Intent intent = new Intent(FidoCredentialGetActivity.INTENT_ACTION)
                .putExtra("callback", callback).putExtra("data", chosen);
        ActivityController<FidoCredentialGetActivity> controller =
                Robolectric.buildActivity(FidoCredentialGetActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(PasskeyResult.PasskeyOutcome.CONTINUE, results.get(0).outcome);
        assertEquals("cred-1", results.get(0).getCredential().credentialId);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void decliningAGuideCancels() {
        Intent intent = new Intent(FidoCredentialGetActivity.INTENT_ACTION).putExtra("callback", callback);
        ActivityController<FidoCredentialGetActivity> controller =
                Robolectric.buildActivity(FidoCredentialGetActivity.class, intent).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PasskeyResult.PasskeyOutcome.CANCEL, results.get(0).outcome);
        assertTrue(controller.get().isFinishing());
    }
}
