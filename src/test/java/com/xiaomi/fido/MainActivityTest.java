package com.xiaomi.fido;

import static com.dorrotro.android.fido.asm.implementation.authenticatorcore.TLVCommandEncoder.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Base64;

import com.dorrotro.android.fido.asm.implementation.authenticatorcore.ui.SelectFromDialogActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xiaomi.fido1.matcher.FPTActivity;

import app.context.AppContextHolder;
import fido.FidoService;
import fido.daemon.AidlDaemonManager;
import standin.tee.SecureElementDaemon;

import org.junit.Before;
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
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import standin.Binders;

/** A client app drives the ASM activity with ASM JSON requests, as startActivityForResult would. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainActivityTest {
    private static final String CALLER = "com.example.rp";
    private static final String APP_ID = "https://rp.example.com/facets";
    private static final String VERSION = "\"asmVersion\":{\"major\":1,\"minor\":0}";

    private Application app;
    private ShadowFingerprintManager fingerprints;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.attach(app);
        ShadowSystemProperties.override("persist.vendor.sys.pay.fido", "4D4D#0001:01");
        Binders.register(AidlDaemonManager.serviceName, FidoService.class, FidoService.DESCRIPTOR, new SecureElementDaemon());
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        ReflectionHelpers.callInstanceMethod(fingerprints, "setEnrolledFingerprints",
                ClassParameter.from(Fingerprint[].class, new Fingerprint[] {new Fingerprint("thumb", 0, 7, 0)}));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c")};
        install(CALLER, "01020304");
    }

    private void install(String pkg, String cert) {
        PackageInfo caller = new PackageInfo();
        caller.packageName = pkg;
        caller.signatures = new Signature[] {new Signature(cert)};
        shadowOf(app.getPackageManager()).installPackage(caller);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** Waits for the worker to start the next screen. */
    private Intent started() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            idle();
        }
        throw new AssertionError("no screen started");
    }

    /** Shows the fingerprint prompt and lets the enrolled finger match, or fail once. */
    private void touch(boolean match) throws InterruptedException {
        Intent prompt = started();
        assertEquals(FPTActivity.class.getName(), prompt.getComponent().getClassName());
        Robolectric.buildActivity(FPTActivity.class, prompt).create().start().resume();
        if (match) {
            fingerprints.authenticationSucceeds();
        } else {
            fingerprints.authenticationFails();
        }
    }

    private ActivityController<MainActivity> start(String request, String caller) {
        ActivityController<MainActivity> asm =
                Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("message", request));
        if (caller != null) {
            shadowOf(asm.get()).setCallingActivity(new ComponentName(caller, caller + ".Main"));
        }
        return asm.create();
    }

    private static JsonObject result(ActivityController<MainActivity> asm) throws InterruptedException {
        for (int i = 0; i < 1000 && !asm.get().isFinishing(); i++) {
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(asm.get()).getResultCode());
        return JsonParser.parseString(shadowOf(asm.get()).getResultIntent().getStringExtra("message")).getAsJsonObject();
    }

    private JsonObject call(String type, String args) throws InterruptedException {
        return result(start(request(type, args, ""), CALLER));
    }

    private static String request(String type, String args, String exts) {
        return "{\"requestType\":\"" + type + "\"," + VERSION + ",\"authenticatorIndex\":0"
                + (args == null ? "" : ",\"args\":" + args) + exts + "}";
    }

    private JsonObject register(String username) throws InterruptedException {
        ActivityController<MainActivity> asm = start(request("Register", "{\"appID\":\"" + APP_ID
                + "\",\"username\":\"" + username + "\",\"finalChallenge\":\"reg-" + username
                + "\",\"attestationType\":" + TAG_ATTESTATION_BASIC_SURROGATE + "}", ""), CALLER);
        touch(true);
        return result(asm);
    }

    private static byte[] b64(JsonObject response, String field) {
        return Base64.decode(response.getAsJsonObject("responseData").get(field).getAsString(), Base64.URL_SAFE);
    }

    private static byte[] tlv(short tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putTlv(out, tag, value);
        return out.toByteArray();
    }

    @Test
    public void registersAuthenticatesWithPickerAndDeregisters() throws Exception {
        JsonObject info = call("GetInfo", null).getAsJsonObject("responseData")
                .getAsJsonArray("Authenticators").get(0).getAsJsonObject();
        assertEquals("4D4D#0001", info.get("aaid").getAsString());
        assertEquals("UAFV1TLV", info.get("assertionScheme").getAsString());

        assertEquals(0, register("alice").get("statusCode").getAsInt());
        byte[] bobKrd = findTlv(findTlv(b64(register("bob"), "assertion"), TAG_UAFV1_REG_ASSERTION), TAG_UAFV1_KRD);
        String bobKeyID = Base64.encodeToString(findTlv(bobKrd, TAG_KEYID), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        JsonObject regs = call("GetRegistrations", null).getAsJsonObject("responseData")
                .getAsJsonArray("appRegs").get(0).getAsJsonObject();
        assertEquals(APP_ID, regs.get("appID").getAsString());
        assertEquals(2, regs.getAsJsonArray("keyIDs").size());
        assertTrue(regs.getAsJsonArray("keyIDs").toString().contains(bobKeyID));

        ActivityController<MainActivity> auth = start(request("Authenticate",
                "{\"appID\":\"" + APP_ID + "\",\"finalChallenge\":\"auth-1\"}", ""), CALLER);
        touch(true);
        Intent picker = started();
        assertEquals(SelectFromDialogActivity.class.getName(), picker.getComponent().getClassName());
        Robolectric.buildActivity(SelectFromDialogActivity.class, picker).create();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf("bob"));
        byte[] assertion = findTlv(b64(result(auth), "assertion"), TAG_UAFV1_AUTH_ASSERTION);

        byte[] signedData = findTlv(assertion, TAG_UAFV1_SIGNED_DATA);
        assertTrue(Arrays.equals(findTlv(bobKrd, TAG_KEYID), findTlv(signedData, TAG_KEYID)));
        assertTrue(Arrays.equals(MessageDigest.getInstance("SHA-256").digest("auth-1".getBytes()),
                findTlv(signedData, TAG_FINAL_CHALLENGE_HASH)));
        PublicKey bobKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(findTlv(bobKrd, TAG_PUB_KEY)));
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(bobKey);
        verifier.update(tlv(TAG_UAFV1_SIGNED_DATA, signedData));
        assertTrue(verifier.verify(findTlv(assertion, TAG_SIGNATURE)));

        assertEquals(0, call("Deregister", "{\"appID\":\"" + APP_ID + "\",\"keyID\":\"" + bobKeyID + "\"}")
                .get("statusCode").getAsInt());
        JsonObject left = call("GetRegistrations", null).getAsJsonObject("responseData")
                .getAsJsonArray("appRegs").get(0).getAsJsonObject();
        assertEquals(1, left.getAsJsonArray("keyIDs").size());
        assertTrue(!left.getAsJsonArray("keyIDs").toString().contains(bobKeyID));
        assertEquals(0, call("OpenSettings", null).get("statusCode").getAsInt());
    }

    @Test
    public void fingerprintThatDoesNotMatchEndsRegistrationWithError() throws Exception {
        ActivityController<MainActivity> asm = start(request("Register", "{\"appID\":\"" + APP_ID
                + "\",\"username\":\"alice\",\"finalChallenge\":\"c\",\"attestationType\":"
                + TAG_ATTESTATION_BASIC_SURROGATE + "}",
                ",\"exts\":[{\"id\":\"0\",\"data\":\"{\\\"maxMismatchTimes\\\":1}\"}]"), CALLER);
        touch(false);
        JsonObject response = result(asm);
        assertEquals(1, response.get("statusCode").getAsInt());
        assertNull(response.get("responseData"));
        assertEquals(0, call("GetRegistrations", null).getAsJsonObject("responseData").getAsJsonArray("appRegs").size());
    }

    @Test
    public void requestWithoutCallingActivityIsCanceled() {
        ActivityController<MainActivity> asm = start(request("GetInfo", null, ""), null);
        assertTrue(asm.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(asm.get()).getResultCode());
        assertTrue(shadowOf(asm.get()).getResultIntent().getStringExtra("message").contains("startActivityForResult"));
    }

    @Test
    public void keyOfAnotherCallerIsRefusedAndKeptWhenTheFirstDeregistersTheApp() throws Exception {
        assertEquals(1, call("Register", "{\"appID\":\"" + APP_ID + "\",\"username\":\"\",\"finalChallenge\":\"c\","
                + "\"attestationType\":" + TAG_ATTESTATION_BASIC_SURROGATE + "}").get("statusCode").getAsInt());
        register("alice");
        install("com.example.other", "05060708");
        ActivityController<MainActivity> auth = start(request("Authenticate",
                "{\"appID\":\"" + APP_ID + "\",\"finalChallenge\":\"auth-2\"}", ""), "com.example.other");
        touch(true);
        assertEquals(2, result(auth).get("statusCode").getAsInt());

        ActivityController<MainActivity> other = start(request("Register", "{\"appID\":\"" + APP_ID
                + "\",\"username\":\"bob\",\"finalChallenge\":\"c\",\"attestationType\":"
                + TAG_ATTESTATION_BASIC_SURROGATE + "}", ""), "com.example.other");
        touch(true);
        assertEquals(0, result(other).get("statusCode").getAsInt());
        assertEquals(0, call("Deregister", "{\"appID\":\"" + APP_ID + "\",\"keyID\":\"\"}").get("statusCode").getAsInt());
        assertEquals(0, call("GetRegistrations", null).getAsJsonObject("responseData").getAsJsonArray("appRegs").size());
        assertEquals(1, result(start(request("GetRegistrations", null, ""), "com.example.other"))
                .getAsJsonObject("responseData").getAsJsonArray("appRegs").size());
    }

    @Test
    public void unreadableDatabaseIsLeftAsItIsAndReadOnceItIsWhole() throws Exception {
        register("alice");
        File file = app.getFileStreamPath("4D4D#0001");
        byte[] stored = Files.readAllBytes(file.toPath());
        byte[] damaged = stored.clone();
        damaged[damaged.length - 1] ^= 1;
        Files.write(file.toPath(), damaged);
        assertEquals(1, call("GetRegistrations", null).get("statusCode").getAsInt());
        assertArrayEquals(damaged, Files.readAllBytes(file.toPath()));
        Files.write(file.toPath(), stored);
        assertEquals(1, call("GetRegistrations", null).getAsJsonObject("responseData").getAsJsonArray("appRegs").size());
    }
}
