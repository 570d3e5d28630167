package app.qr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.key.KeyLink.bytes;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import app.fido.FidoUtil;
import app.qr2.QrDecoder;
import app.util.ByteUtils;
import appauth.AppAuthenticationManager;

import cable.protocol.CableClient;

import com.garletra.fido2.ui.Fido2ApiActivity;
import com.garletra.fido2.ui.QRAuthenticatorActivity;
import com.garletra.fido2.ui.ViewIds;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.xiaomi.fido2.HybridHand;
import com.xiaomi.fido2.matcher.FPTAuthActivity;

import fido.FidoService;
import fido.daemon.AidlDaemonManager;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.appauth.VerifyServer;
import standin.cable.TunnelServer;
import standin.key.KeyLink;
import standin.tee.SecureElementDaemon;

import webauthn.ErrorCode;
import standin.Binders;

/**
 * This app on both phones: as client (Fido2ApiActivity, QR way) and as authenticator
 * (QRAuthenticatorActivity opened by the scanned FIDO:/ link), joined by the tunnel stand-in on
 * loopback; the BLE radio between them is Robolectric's advertiser and scanner. The authenticator
 * phone's key is in the secure-element daemon stand-in, behind the passkey dialog and the
 * fingerprint screen, which the test answers as the user.
 */
@RunWith(RobolectricTestRunner.class)
public class HybridJobsTest {
    private static final String PKG = "com.example.rp";
    private static final String RP = "example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TunnelServer server = new TunnelServer();
    private VerifyServer verifyServer;
    private ShadowFingerprintManager fingerprints;

    @Before
    public void setUp() throws Exception {
        Binders.register(AidlDaemonManager.serviceName, FidoService.class, FidoService.DESCRIPTOR, new SecureElementDaemon());
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        Account account = new Account("user", "com.xiaomi");
        shadowOf(AccountManager.get(app)).addAccount(account);
        ContentResolver.setSyncAutomatically(account, "miui.autofill", true);
        server.start();
        System.setProperty("cable.tunnel.base", server.getBase());
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("30820101")};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(adapter()).setEnabled(true);
        verifyServer = new VerifyServer();
        verifyServer.publishAssetLinks(RP, new JSONArray().put(new JSONObject()
                .put("relation", new JSONArray().put(VerifyServer.RELATION))
                .put("target", new JSONObject().put("namespace", "android_app").put("package_name", PKG)
                        .put("sha256_cert_fingerprints", new JSONArray().put(FidoUtil.getSha256Fingerprint(app, PKG))))).toString());
        ShadowSystemProperties.override(VerifyServer.PROPERTY, verifyServer.url());
        // A fresh process: the app's verification replaces what earlier tests left in the validator.
        AppAuthenticationManager.instance = null;
        AppAuthenticationManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("cable.tunnel.base");
        server.stop(1000);
        verifyServer.close();
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            user();
            // The main looper's clock moves with the wall clock, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The user of the authenticator phone: opens the screens the app starts, touches the finger on
     * the fingerprint screen and presses a dialog's positive button (continue, confirm).
     */
    private void user() throws ClassNotFoundException {
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            ResolveInfo screen = app.getPackageManager().resolveActivity(started, 0);
            Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), started).setup();
            if (screen.activityInfo.name.equals(FPTAuthActivity.class.getName())) {
                fingerprints.authenticationSucceeds();
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /** The client's screen as far as the QR code: the user picks the QR way where the app offers a choice. */
    private ActivityController<Fido2ApiActivity> showQr(String operation, JSONObject options) throws Exception {
        Intent intent = new Intent().putExtra("operation", operation).putExtra("message", options.toString());
        ActivityController<Fido2ApiActivity> client = Robolectric.buildActivity(Fido2ApiActivity.class, intent);
        shadowOf(client.get()).setCallingPackage(PKG);
        client.setup();
        // The client decides on a worker thread whether to offer a choice or go straight to the QR code.
        await(() -> client.get().findViewById(ViewIds.layoutQr) != null || client.get().findViewById(ViewIds.ivQrCode) != null);
        if (client.get().findViewById(ViewIds.layoutQr) != null) {
            client.get().findViewById(ViewIds.layoutQr).performClick();
        }
        return client;
    }

    private String scan(ActivityController<Fido2ApiActivity> client) throws Exception {
        await(() -> client.get().findViewById(ViewIds.ivQrCode) != null
                && ((ImageView) client.get().findViewById(ViewIds.ivQrCode)).getDrawable() instanceof BitmapDrawable);
        ImageView qr = client.get().findViewById(ViewIds.ivQrCode);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] == 0xff000000 ? pixels[i] : 0xffffffff;
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** The radio: the authenticator's advert reaches the client's scan. */
    private void relayAdvert(int earlierAdverts) throws Exception {
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter().getBluetoothLeAdvertiser());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter().getBluetoothLeScanner());
        await(() -> advertiser.getAdvertisementRequestCount() > earlierAdverts && advertiser.getLastAdvertisingData() != null
                && !scanner.getActiveScans().isEmpty());
        AdvertiseData data = advertiser.getLastAdvertisingData();
        deliver(scanner, data.getServiceData().get(data.getServiceUuids().get(0)));
    }

    private static void deliver(ShadowBluetoothLeScanner scanner, byte[] serviceData) throws Exception {
        // 16-bit service UUID 0xFFF9, little-endian, as the advert carries it
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{3, 0x03, (byte) 0xf9, (byte) 0xff, (byte) (serviceData.length + 3), 0x16, (byte) 0xf9, (byte) 0xff});
        record.write(serviceData);
        ScanResult result = new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record.toByteArray()), -50, 0);
        for (android.bluetooth.le.ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** One hybrid ceremony; returns the client's reply. */
    private JSONObject ceremony(String operation, JSONObject options) throws Exception {
        ActivityController<Fido2ApiActivity> client = showQr(operation, options);
        String link = scan(client);
        assertTrue(link.startsWith("FIDO:/"));
        int adverts = ((ShadowBluetoothLeAdvertiser) Shadow.extract(adapter().getBluetoothLeAdvertiser())).getAdvertisementRequestCount();
        // The camera app opens the link; the manifest gives it to the QR authenticator screen.
        Intent scanned = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals(QRAuthenticatorActivity.class.getName(), app.getPackageManager().resolveActivity(scanned, 0).activityInfo.name);
        ActivityController<QRAuthenticatorActivity> authenticator = Robolectric.buildActivity(QRAuthenticatorActivity.class, scanned).setup();
        relayAdvert(adverts);
        await(() -> client.get().isFinishing());
        Intent reply = shadowOf(client.get()).getResultIntent();
        assertEquals(0, reply.getIntExtra("status", -1));
        await(() -> authenticator.get().isFinishing());
        client.destroy();
        authenticator.destroy();
        return new JSONObject(reply.getStringExtra("message"));
    }

    @Test
    public void registerThenSignThroughTheTunnel() throws Exception {
        JSONObject create = new JSONObject()
                .put("rp", new JSONObject().put("id", RP).put("name", "Example"))
                .put("user", new JSONObject().put("id", array(ByteUtils.encode("alice".getBytes()).getBytes())).put("name", "alice").put("displayName", "Alice"))
                .put("challenge", array("challenge-1".getBytes()))
                .put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "PUBLIC_KEY").put("alg", "ES256")))
                .put("authenticatorSelection", new JSONObject().put("authenticatorAttachment", "CROSS_PLATFORM").put("residentKey", "REQUIRED"))
                .put("attestation", "DIRECT");
        JSONObject created = ceremony("reg", create);
        byte[] credentialId = bytes(created, "credentialId");
        PublicKey key = KeyLink.verifyRegistration(bytes(created, "clientDataJson"), bytes(created, "attestationObject"), credentialId);

        JSONObject get = new JSONObject().put("rpId", RP).put("challenge", array("challenge-2".getBytes()))
                .put("allowList", new JSONArray().put(new JSONObject().put("type", "PUBLIC_KEY").put("id", array(credentialId))
                        .put("transports", new JSONArray().put("HYBRID"))));
        JSONObject asserted = ceremony("sign", get);
        assertArrayEquals(credentialId, bytes(asserted, "credentialId"));
        KeyLink.verifyAssertion(bytes(asserted, "clientDataJson"), bytes(asserted, "authenticatorData"), bytes(asserted, "signature"), key);
    }

    /** Byte strings in the public API's JSON are arrays of numbers. */
    private static JSONArray array(byte[] bytes) {
        JSONArray array = new JSONArray();
        for (byte b : bytes) {
            array.put(b);
        }
        return array;
    }

    @Test
    public void aQrCodeThatIsNoFidoLinkClosesTheAuthenticator() {
        ActivityController<QRAuthenticatorActivity> authenticator = Robolectric.buildActivity(QRAuthenticatorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/1234"))).setup();
        assertTrue(authenticator.get().isFinishing());
        assertEquals(0, ((ShadowBluetoothLeAdvertiser) Shadow.extract(adapter().getBluetoothLeAdvertiser())).getAdvertisementRequestCount());
    }

    @Test
    public void aTunnelClosedMidHandshakeEndsTheClientWithAbort() throws Exception {
        ActivityController<Fido2ApiActivity> client = showQr("sign", new JSONObject().put("rpId", RP)
                .put("challenge", array("challenge".getBytes())));
        QrDecoder scanned = new QrDecoder();
        assertTrue(scanned.decodeUri(Uri.parse(scan(client))));
        // A peer that takes the tunnel and drops it when the client's handshake arrives.
        HybridHand peer = new HybridHand(app);
        peer.setOnCableListener(new CableClient.CableListener() {
            public void onConnect() {
            }

            public void onMessage(byte[] msg) {
                peer.disconnect();
            }

            public void onDisconnect() {
            }

            public void onError(Exception ex) {
            }
        });
        scanned.initRandomFields(peer.getCableServerDomain());
        byte[] advert = scanned.getBleServiceData();
        peer.connectFromAk("/cable/new", scanned.getBleNonceHex(), scanned.getQrKeyHex());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter().getBluetoothLeScanner());
        await(() -> !scanner.getActiveScans().isEmpty());
        deliver(scanner, advert);
        await(() -> client.get().isFinishing());
        assertEquals(ErrorCode.ABORT_ERR.getCode(), shadowOf(client.get()).getResultIntent().getIntExtra("status", -1));
    }
}
