package com.garletra.fido2.client.executor.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.key.KeyLink.bytes;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import app.util.ByteUtils;
import app.util.JsonHelper;
import appauth.AppAuthenticationManager;

import com.garletra.fido2.ui.Fido2ApiActivity;
import com.garletra.fido2.ui.ViewIds;

import fido.FidoService;
import fido.daemon.AidlDaemonManager;

import java.security.MessageDigest;
import java.security.PublicKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.appauth.VerifyServer;
import standin.key.KeyLink;
import standin.tee.SecureElementDaemon;

import webauthn.ErrorCode;
import standin.Binders;

/**
 * A client app asks Fido2ApiActivity for a credential on a security key; the user picks the
 * transport, and the key answers over USB, NFC or Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KeyLink.UsbConnectionShadow.class, KeyLink.UsbRequestShadow.class, KeyLink.IsoDepShadow.class,
        KeyLink.GattShadow.class})
public class SecurityKeyTest {
    private static final String CALLER = "com.example.rp";
    private static final String RP = "rp.example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private VerifyServer server;

    @Before
    public void setUp() throws Exception {
        Binders.register(AidlDaemonManager.serviceName, FidoService.class, FidoService.DESCRIPTOR, new SecureElementDaemon());
        PackageInfo caller = new PackageInfo();
        caller.packageName = CALLER;
        caller.signatures = new Signature[]{new Signature("01020304")};
        shadowOf(app.getPackageManager()).installPackage(caller);
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(caller.signatures[0].toByteArray())) {
            fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        server = new VerifyServer();
        server.publishAssetLinks(RP, new JSONArray().put(new JSONObject()
                .put("relation", new JSONArray().put(VerifyServer.RELATION))
                .put("target", new JSONObject().put("namespace", "android_app").put("package_name", CALLER)
                        .put("sha256_cert_fingerprints", new JSONArray().put(fingerprint.toString())))).toString());
        ShadowSystemProperties.override(VerifyServer.PROPERTY, server.url());
        AppAuthenticationManager.instance = null;
        AppAuthenticationManager.getInstance();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** Opens the screen as the client app would, with the options in the app's message format. */
    private static ActivityController<Fido2ApiActivity> open(String operation, JSONObject options) throws Exception {
        Object parsed = operation.equals("reg") ? new webauthn.RegisterRequest(options) : new webauthn.SignRequest(options);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Fido2ApiActivity.class)
                .putExtra("operation", operation).putExtra("message", JsonHelper.toJson(parsed));
        ActivityController<Fido2ApiActivity> controller = Robolectric.buildActivity(Fido2ApiActivity.class, intent);
        shadowOf(controller.get()).setCallingPackage(CALLER);
        controller.setup();
        idle();
        return controller;
    }

    private static void tap(ActivityController<Fido2ApiActivity> screen, int id) throws InterruptedException {
        idle();
        assertTrue(screen.get().findViewById(id).performClick());
        idle();
    }

    private static Intent result(ActivityController<Fido2ApiActivity> screen) throws InterruptedException {
        for (int i = 0; i < 1000 && !screen.get().isFinishing(); i++) {
            idle();
        }
        assertTrue(screen.get().isFinishing());
        return shadowOf(screen.get()).getResultIntent();
    }

    /** A security key is a cross-platform authenticator: the user picks its transport on the select screen. */
    private static ActivityController<Fido2ApiActivity> register(int transport) throws Exception {
        ActivityController<Fido2ApiActivity> screen = open("reg", new JSONObject()
                .put("rp", new JSONObject().put("id", RP).put("name", RP))
                .put("user", new JSONObject().put("id", ByteUtils.encode(ByteUtils.encode("alice".getBytes()).getBytes()))
                        .put("name", "alice").put("displayName", "Alice"))
                .put("challenge", ByteUtils.encode("register".getBytes()))
                .put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)))
                .put("authenticatorSelection", new JSONObject().put("authenticatorAttachment", "cross-platform")));
        tap(screen, transport);
        return screen;
    }

    private static ActivityController<Fido2ApiActivity> sign(byte[] credentialId, String transport) throws Exception {
        return open("sign", new JSONObject().put("rpId", RP).put("challenge", ByteUtils.encode("sign".getBytes()))
                .put("allowCredentials", new JSONArray().put(new JSONObject().put("type", "public-key")
                        .put("id", ByteUtils.encode(credentialId)).put("transports", new JSONArray().put(transport)))));
    }

    private static JSONObject response(Intent reply) throws Exception {
        assertEquals(reply.getStringExtra("message"), 0, reply.getIntExtra("status", -1));
        return new JSONObject(reply.getStringExtra("message"));
    }

    private static PublicKey verifyRegistration(Intent reply) throws Exception {
        JSONObject created = response(reply);
        return KeyLink.verifyRegistration(bytes(created, "clientDataJson"), bytes(created, "attestationObject"),
                bytes(created, "credentialId"));
    }

    private static void verifyAssertion(Intent reply, byte[] credentialId, PublicKey key) throws Exception {
        JSONObject assertion = response(reply);
        assertEquals(ByteUtils.encode(credentialId), ByteUtils.encode(bytes(assertion, "credentialId")));
        KeyLink.verifyAssertion(bytes(assertion, "clientDataJson"), bytes(assertion, "authenticatorData"),
                bytes(assertion, "signature"), key);
    }

    private void plugUsb(boolean ctap2) {
        KeyLink.plug(ctap2);
        shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(KeyLink.usbDevice(), true);
    }

    private void usbRegistersAndSigns() throws Exception {
        Intent created = result(register(ViewIds.layoutUsb));
        PublicKey key = verifyRegistration(created);
        byte[] credentialId = bytes(response(created), "credentialId");
        verifyAssertion(result(sign(credentialId, "usb")), credentialId, key);
    }

    @Test
    public void usbKeyRegistersAndSigns() throws Exception {
        plugUsb(true);
        usbRegistersAndSigns();
    }

    @Test
    public void u2fOnlyUsbKeyRegistersAndSignsThroughTheU2fFallback() throws Exception {
        plugUsb(false);
        usbRegistersAndSigns();
    }

    /** The user types the PIN into the PIN screen once the key asks for one, and confirms. */
    private static ActivityController<Fido2ApiActivity> enterPin(ActivityController<Fido2ApiActivity> screen, String pin)
            throws InterruptedException {
        for (int i = 0; i < 500 && screen.get().findViewById(ViewIds.etPin) == null; i++) {
            idle();
        }
        ((EditText) screen.get().findViewById(ViewIds.etPin)).setText(pin);
        tap(screen, ViewIds.btnConfirm);
        return screen;
    }

    @Test
    public void usbKeyWithAPinTakesItFromThePinScreen() throws Exception {
        plugUsb(true);
        KeyLink.key.pin = "4711";
        verifyRegistration(result(enterPin(register(ViewIds.layoutUsb), "4711")));
        // The key refuses a wrong PIN (CTAP2 PIN_INVALID, WebAuthn 49); the reply carries it as OTHER.
        Intent refused = result(enterPin(register(ViewIds.layoutUsb), "0000"));
        assertEquals(ByteUtils.toInt(ErrorCode.OTHER.getCode()), refused.getIntExtra("status", 0));
        assertTrue(refused.getStringExtra("message"), refused.getStringExtra("message").contains("49"));
    }

    private static Intent tapNfcKey(ActivityController<Fido2ApiActivity> screen) throws InterruptedException {
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(screen.get()));
        for (int i = 0; i < 100 && !adapter.isInReaderMode(); i++) {
            idle();
        }
        adapter.dispatchTagDiscovered(KeyLink.nfcTag());
        return result(screen);
    }

    @Test
    public void nfcKeyRegistersAndSigns() throws Exception {
        KeyLink.plug(true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Intent created = tapNfcKey(register(ViewIds.layoutNfc));
        PublicKey key = verifyRegistration(created);
        byte[] credentialId = bytes(response(created), "credentialId");
        verifyAssertion(tapNfcKey(sign(credentialId, "nfc")), credentialId, key);
    }

    @Test
    public void nfcSwitchedOffOpensItsSettings() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        ActivityController<Fido2ApiActivity> screen = register(ViewIds.layoutNfc);
        Intent started;
        do {
            started = shadowOf(screen.get()).getNextStartedActivity();
        } while (started != null && !Settings.ACTION_NFC_SETTINGS.equals(started.getAction()));
        assertEquals(Settings.ACTION_NFC_SETTINGS, started.getAction());
    }

    private BluetoothDevice advertiseBleKey(String address) {
        KeyLink.plug(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = KeyLink.bleDevice(address);
        // Advertising flags "general discoverable" and the FIDO service 0xFFFD.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xFD, (byte) 0xFF});
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, record, -50, 0L));
        return device;
    }

    /** The user starts the scan, picks the key from the list once it shows and pairs it. */
    private static void pairScannedKey(ActivityController<Fido2ApiActivity> screen) throws InterruptedException {
        tap(screen, ViewIds.btnPrepared);
        ListView devices = screen.get().findViewById(ViewIds.lvDevices);
        for (int i = 0; i < 500 && (devices.getAdapter() == null || devices.getAdapter().isEmpty()); i++) {
            idle();
        }
        devices.performItemClick(null, 0, 0);
        tap(screen, ViewIds.btnPairKey);
    }

    /** Scan, pick the key and pair; the next request finds the key bonded before and skips the scan. */
    @Test
    public void bleKeyFoundByScanRegistersThenSignsAsTheCachedKey() throws Exception {
        advertiseBleKey("11:22:33:44:55:66");
        ActivityController<Fido2ApiActivity> screen = register(ViewIds.layoutBle);
        pairScannedKey(screen);
        Intent created = result(screen);
        PublicKey key = verifyRegistration(created);
        byte[] credentialId = bytes(response(created), "credentialId");
        verifyAssertion(result(sign(credentialId, "ble")), credentialId, key);
        // turning the phone re-creates the cached-key screen
        ActivityController<Fido2ApiActivity> turned = sign(credentialId, "ble").recreate();
        assertNotNull(turned.get().getSupportFragmentManager().findFragmentByTag("BleCachedFragment"));
        result(turned);
    }

    @Test
    public void bleKeyThatDisconnectsMidExchangeEndsInAnError() throws Exception {
        advertiseBleKey("11:22:33:44:55:77");
        KeyLink.dropAfter = 1;
        ActivityController<Fido2ApiActivity> screen = register(ViewIds.layoutBle);
        pairScannedKey(screen);
        // The lost link is a transport error (WebAuthn 11), which the reply carries as OTHER.
        Intent reply = result(screen);
        assertEquals(ByteUtils.toInt(ErrorCode.OTHER.getCode()), reply.getIntExtra("status", 0));
        assertTrue(reply.getStringExtra("message"), reply.getStringExtra("message").contains("11"));
    }
}
