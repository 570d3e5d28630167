package com.garletra.android.framework.ui;

import static com.dorrotro.android.fido.asm.implementation.authenticatorcore.TLVCommandEncoder.TAG_ATTESTATION_BASIC_SURROGATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Color;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrotro.android.fido.asm.sdk.api.RegisterIn;
import com.dorrotro.android.uaf.framework.service.Authenticator;
import com.dorrotro.android.uaf.framework.service.AuthenticatorManager;
import com.dorrotro.android.uaf.framework.service.EulaDialogActivity;
import com.dorrotro.mfac.service.resources.R;
import com.garletra.android.framework.service.EulaManager;
import com.garletra.android.framework.service.Fido;
import com.xiaomi.fido1.matcher.FPTActivity;

import fido.FidoService;
import fido.daemon.AidlDaemonManager;
import standin.tee.SecureElementDaemon;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import standin.Binders;

/** The settings screen, opened as Android opens it for the DisplaySettings action. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ACTION = "android.intent.action.DisplaySettings";
    private static final String APP_ID = "https://rp.example.com/facets";
    private Application app;
    private ShadowFingerprintManager fingerprints;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fido and EulaManager keep the context of the first Application; each test has its own
        ReflectionHelpers.setStaticField(Fido.class, "mFido", null);
        Fido.init(app);
        ReflectionHelpers.setStaticField(EulaManager.class, "eulaPrefs", app.getSharedPreferences("EULAPrefs", 0));
        // the list refreshes of all screens share one count; a screen of an earlier test may have stopped mid-way
        ReflectionHelpers.setStaticField(AsmListAdapter.class, "refreshCount", 3);
        ShadowSystemProperties.override("persist.vendor.sys.pay.fido", "4D4D#0001:01");
        Binders.register(AidlDaemonManager.serviceName, FidoService.class, FidoService.DESCRIPTOR, new SecureElementDaemon());
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        ReflectionHelpers.callInstanceMethod(fingerprints, "setEnrolledFingerprints",
                ClassParameter.from(Fingerprint[].class, new Fingerprint[] {new Fingerprint("thumb", 0, 7, 0)}));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c")};
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    private Intent started(Class<?> screen) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 1000 && next == null; i++) {
            idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the progress dialog of the screen's task has gone. */
    private static void taskDone() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        until(() -> !progress.isShowing());
    }

    /** Opens the settings screen for its action; its list is filled after three passes. */
    private ActivityController<MainActivity> open() throws InterruptedException {
        Intent intent = new Intent(ACTION);
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        for (int i = 0; i < 1000 && (Integer) ReflectionHelpers.getStaticField(AsmListAdapter.class, "refreshCount") < 3; i++) {
            idle();
        }
        idle();
        return screen;
    }

    /** Presses Yes in the confirmation dialog and waits for the task it starts. */
    private static void confirm() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        taskDone();
    }

    private void answerEula(int button) throws InterruptedException {
        Robolectric.buildActivity(EulaDialogActivity.class, started(EulaDialogActivity.class)).setup().get()
                .findViewById(button).performClick();
        for (int i = 0; i < 100; i++) {
            idle();
        }
    }

    private Authenticator register() throws Exception {
        final Authenticator authenticator = AuthenticatorManager.instance(null).getAuthenticators().get(0);
        final RegisterIn in = new RegisterIn();
        in.appID = APP_ID;
        in.username = "alice";
        in.finalChallenge = "c";
        in.attestationType = TAG_ATTESTATION_BASIC_SURROGATE;
        Thread worker = new Thread(() -> authenticator.register(in, null));
        worker.start();
        Robolectric.buildActivity(FPTActivity.class, started(FPTActivity.class)).create().start().resume();
        fingerprints.authenticationSucceeds();
        for (int i = 0; i < 1000 && worker.isAlive(); i++) {
            idle();
        }
        assertTrue(authenticator.isRegistered(APP_ID));
        return authenticator;
    }

    @Test
    public void listsTheAuthenticatorRemembersTheSwitchAndClearsAllData() throws Exception {
        assertTrue(Robolectric.buildActivity(MainActivity.class, new Intent("other")).create().get().isFinishing());

        ActivityController<MainActivity> screen = open();
        answerEula(com.xiaomi.fido.R.id.eula_agree);
        assertTrue(EulaManager.isEluaAgreed());
        MainActivity activity = screen.get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Fingerprint", ((TextView) row.findViewById(R.id.tv_tmname)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_tmenable).getVisibility());

        Switch main = activity.findViewById(R.id.tb_onoff);
        assertTrue(main.isChecked());
        main.setChecked(false);
        assertFalse(Fido.isEnabled());
        screen.pause().stop().destroy();
        main = open().get().findViewById(R.id.tb_onoff);
        assertFalse(main.isChecked());
        main.setChecked(true);
        assertTrue(Fido.isEnabled());

        Authenticator authenticator = register();
        activity = open().get();
        activity.findViewById(R.id.bt_clearall).performClick();
        confirm();
        assertFalse(authenticator.isRegistered(APP_ID));
    }

    @Test
    public void aScreenWhoseEulaWasRefusedClosesWhenItComesBack() throws Exception {
        ActivityController<MainActivity> screen = open();
        answerEula(com.xiaomi.fido.R.id.eula_cancel);
        screen.pause().resume();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void anAuthenticatorOpensWithItsStateAndActions() throws Exception {
        register();
        ActivityController<MainActivity> screen = open();
        answerEula(com.xiaomi.fido.R.id.eula_agree);
        ListView list = screen.get().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        taskDone();
        Intent manage = started(TmManageActivity.class);

        TmManageActivity tm = Robolectric.buildActivity(TmManageActivity.class, manage).setup().get();
        assertEquals("Fingerprint", ((TextView) tm.findViewById(R.id.headerTitle)).getText().toString());
        Switch enabled = tm.findViewById(R.id.togglebutton);
        assertTrue(enabled.isChecked());
        Button clear = tm.findViewById(R.id.btn_second);
        assertEquals(View.GONE, tm.findViewById(R.id.btn_first).getVisibility());
        assertEquals(View.VISIBLE, clear.getVisibility());
        // enabled and set up: the button becomes active
        until(() -> clear.getCurrentTextColor() == Color.BLACK);

        enabled.setChecked(false);
        until(() -> !clear.isEnabled());
        tm = Robolectric.buildActivity(TmManageActivity.class, manage).setup().get();
        Switch again = tm.findViewById(R.id.togglebutton);
        assertFalse(again.isChecked());
        again.setChecked(true);
        Button active = tm.findViewById(R.id.btn_second);
        until(() -> active.isEnabled());

        active.performClick();
        confirm();
        // not set up any more: the button goes inactive
        until(() -> !active.isEnabled());
        assertFalse(AuthenticatorManager.instance(null).getAuthenticators().get(0).isRegistered(APP_ID));

        // an id that names no authenticator opens the screen with the switch off and inactive
        Switch none = Robolectric.buildActivity(TmManageActivity.class, new Intent(manage).putExtra("TOKENID", "none"))
                .setup().get().findViewById(R.id.togglebutton);
        assertFalse(none.isChecked() || none.isEnabled());
    }

    @Test
    public void theAboutTabShowsTheVersionAndOpensTheHelpPage() throws Exception {
        ActivityController<MainActivity> screen = open();
        answerEula(com.xiaomi.fido.R.id.eula_agree);
        screen.get().switchTab(1);
        assertEquals("Version 1.0", ((TextView) screen.get().findViewById(R.id.tv_version)).getText().toString());
        screen.get().findViewById(R.id.online_help_url).performClick();
        Intent help = started(WebHelpActivity.class);
        WebHelpActivity page = Robolectric.buildActivity(WebHelpActivity.class, help).setup().get();
        assertEquals("https://help.example.com/uaf/", shadowOf(WebHelpActivity.getWebView(page)).getLastLoadedUrl());
    }
}
