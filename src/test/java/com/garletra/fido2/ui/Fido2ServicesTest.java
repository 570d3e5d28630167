package com.garletra.fido2.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.key.KeyLink.bytes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.credentials.CreateCredentialResponse;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialResponse;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.CreateCredentialRequest;
import android.service.credentials.CredentialProviderService;
import android.service.credentials.GetCredentialRequest;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import android.content.pm.SigningInfo;

import app.cymebex.ResponseListener;
import appauth.AppAuthenticationManager;
import app.util.ByteUtils;
import app.util.JsonHelper;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import com.xiaomi.fido2.matcher.FPTAuthActivity;
import fido.FidoService;
import fido.auth.fragment.CredentialSelectFragment;
import fido.auth.fragment.SelectFragment;
import fido.daemon.AidlDaemonManager;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.appauth.VerifyServer;
import standin.key.KeyLink;
import webauthn.ErrorCode;
import standin.tee.SecureElementDaemon;
import standin.Binders;

/**
 * A client app binds the FIDO2 services and calls their binders; the local authenticator runs
 * behind the fingerprint screen, and the app-verification server decides who may use which RP.
 */
@RunWith(RobolectricTestRunner.class)
public class Fido2ServicesTest {
    private static final String CALLER = "com.example.rp";
    private static final String RP = "rp.example.com";
    private static final int CALLER_UID = 10123;
    private static final String PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";
    private static final String REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON";
    private static final String CLIENT_DATA_HASH = "androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH";

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowFingerprintManager fingerprints;
    private VerifyServer server;

    @Before
    public void setUp() throws Exception {
        Binders.register(AidlDaemonManager.serviceName, FidoService.class, FidoService.DESCRIPTOR, new SecureElementDaemon());
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(AccountManager.get(app)).addAccount(new Account("user", "com.xiaomi"));

        PackageInfo caller = new PackageInfo();
        caller.packageName = CALLER;
        caller.signatures = new Signature[] {new Signature("01020304")};
        shadowOf(app.getPackageManager()).installPackage(caller);
        shadowOf(app.getPackageManager()).setPackagesForUid(CALLER_UID, CALLER);
        ShadowBinder.setCallingUid(CALLER_UID);

        server = new VerifyServer();
        server.publishAssetLinks(RP, new JSONArray().put(new JSONObject()
                .put("relation", new JSONArray().put(VerifyServer.RELATION))
                .put("target", new JSONObject().put("namespace", "android_app").put("package_name", CALLER)
                        .put("sha256_cert_fingerprints", new JSONArray().put(fingerprint("01020304"))))).toString());
        ShadowSystemProperties.override(VerifyServer.PROPERTY, server.url());
        // A fresh process: the app's verification replaces what earlier tests left in the validator.
        AppAuthenticationManager.instance = null;
        AppAuthenticationManager.getInstance();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static String fingerprint(String certHex) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(new Signature(certHex).toByteArray())) {
            out.append(out.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return out.toString();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** What the user does on the screens the request opens; called on each turn of the looper. */
    private interface Screen {
        void on(Intent started) throws Exception;
    }

    /** Touches the fingerprint screen when it opens. */
    private final Screen finger = started -> {
        if (started != null) {
            assertEquals(FPTAuthActivity.class.getName(), started.getComponent().getClassName());
            Robolectric.buildActivity(FPTAuthActivity.class, started).setup();
            fingerprints.authenticationSucceeds();
        }
    };

    private final Screen none = started -> assertNull(started);

    /** Binds the service as a client app and sends the request through transaction 1. */
    private Intent call(Class<? extends Service> service, Intent request, Screen screen) throws Exception {
        IBinder binder = Robolectric.buildService(service).create().get().onBind(new Intent());
        AtomicReference<Intent> reply = new AtomicReference<>();
        ResponseListener.ResponseListenerStub listener = new ResponseListener.ResponseListenerStub() {
            @Override
            public void onResult(Intent intent) {
                reply.set(intent);
            }
        };
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(binder.getInterfaceDescriptor());
        data.writeInt(1);
        request.writeToParcel(data, 0);
        data.writeStrongBinder(listener);
        data.setDataPosition(0);
        binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
        for (int i = 0; i < 1000 && reply.get() == null; i++) {
            screen.on(shadowOf(app).getNextStartedActivity());
            idle();
        }
        return reply.get();
    }

    private static Intent publicRequest(String operation, JSONObject options) throws Exception {
        Object parsed = operation.equals("reg") ? new webauthn.RegisterRequest(options) : new webauthn.SignRequest(options);
        return new Intent().putExtra("operation", operation).putExtra("message", JsonHelper.toJson(parsed));
    }

    /** The phone's own authenticator takes the user id of a public caller base64-encoded, as text bytes. */
    private static JSONObject creation(String rp, String user, boolean resident, String attachment, boolean encodeUserId)
            throws Exception {
        byte[] userId = encodeUserId ? ByteUtils.encode(user.getBytes()).getBytes() : user.getBytes();
        return new JSONObject()
                .put("rp", new JSONObject().put("id", rp).put("name", rp))
                .put("user", new JSONObject().put("id", ByteUtils.encode(userId)).put("name", user).put("displayName", user))
                .put("challenge", ByteUtils.encode(("challenge-" + user).getBytes()))
                .put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)))
                .put("authenticatorSelection", new JSONObject().put("authenticatorAttachment", attachment)
                        .put("residentKey", resident ? "required" : "discouraged").put("userVerification", "preferred"));
    }

    private static JSONObject response(Intent reply) throws Exception {
        assertEquals(0, reply.getIntExtra("status", -1));
        return new JSONObject(reply.getStringExtra("message"));
    }

    /** Without a web origin the app writes the client data itself, and signs over its hash. */
    private static byte[] clientData(JSONObject credential) throws Exception {
        return ByteUtils.decode(credential.getJSONObject("response").getString("clientDataJSON"));
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** Checks that the attestation is for RP and verifies; returns the credential's public key. */
    private static PublicKey verifyAttestation(byte[] clientDataJson, byte[] attestationObject, byte[] credentialId) throws Exception {
        Map att = (Map) CborDecoder.decode(attestationObject).get(0);
        assertArrayEquals(sha256(RP.getBytes()), Arrays.copyOf(((ByteString) att.get(new UnicodeString("authData"))).getBytes(), 32));
        return KeyLink.verifyRegistration(clientDataJson, attestationObject, credentialId);
    }

    @Test
    public void apiServiceRegistersThenSignsThroughTheFingerprintScreen() throws Exception {
        JSONObject created = response(call(Fido2ApiService.class, publicRequest("reg", creation(RP, "alice", false, "platform", true)), finger));
        byte[] credentialId = bytes(created, "credentialId");
        PublicKey key = verifyAttestation(bytes(created, "clientDataJson"), bytes(created, "attestationObject"), credentialId);

        JSONObject request = new JSONObject().put("rpId", RP).put("challenge", ByteUtils.encode("sign".getBytes()))
                .put("allowCredentials", new JSONArray().put(new JSONObject().put("type", "public-key").put("id", ByteUtils.encode(credentialId))));
        JSONObject assertion = response(call(Fido2ApiService.class, publicRequest("sign", request), finger));
        assertArrayEquals(credentialId, bytes(assertion, "credentialId"));
        KeyLink.verifyAssertion(bytes(assertion, "clientDataJson"), bytes(assertion, "authenticatorData"),
                bytes(assertion, "signature"), key);

        // a transports extension that is no list leaves the transports open
        JSONObject usb = creation(RP, "bob", false, "platform", true).put("extensions", new JSONObject().put("regTransports", "usb"));
        response(call(Fido2ApiService.class, publicRequest("reg", usb), finger));
    }

    /** Makes a passkey for the user through the credential provider behind the fingerprint screen. */
    JSONObject providerCreate(String user) throws Exception {
        Bundle data = new Bundle();
        data.putString(REQUEST_JSON, creation(RP, user, true, "platform", false).toString());
        data.putByteArray(CLIENT_DATA_HASH, sha256("create".getBytes()));
        Intent reg = new Intent().putExtra("operation", "reg").putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST,
                new CreateCredentialRequest(new CallingAppInfo(CALLER, new SigningInfo()), PUBLIC_KEY, data));
        CreateCredentialResponse created = call(CredProviderService.class, reg, finger).getParcelableExtra(
                CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, CreateCredentialResponse.class);
        return new JSONObject(created.getData().getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"));
    }

    /** Signs through the credential provider with the passkey of the registration; returns its public key. */
    PublicKey providerSigns(JSONObject credential, JSONArray allowCredentials) throws Exception {
        byte[] credentialId = ByteUtils.decode(credential.getString("id"));
        PublicKey key = verifyAttestation(clientData(credential),
                ByteUtils.decode(credential.getJSONObject("response").getString("attestationObject")), credentialId);
        Bundle options = new Bundle();
        options.putString(REQUEST_JSON, new JSONObject().put("rpId", RP).put("challenge", ByteUtils.encode("get".getBytes()))
                .putOpt("allowCredentials", allowCredentials).toString());
        options.putByteArray(CLIENT_DATA_HASH, sha256("get".getBytes()));
        Intent sign = new Intent().putExtra("operation", "sign").putExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST,
                new GetCredentialRequest(new CallingAppInfo(CALLER, new SigningInfo()),
                        Collections.singletonList(new CredentialOption.Builder(PUBLIC_KEY, options, options).build())));
        GetCredentialResponse got = call(CredProviderService.class, sign, finger).getParcelableExtra(
                CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE, GetCredentialResponse.class);
        JSONObject assertion = new JSONObject(got.getCredential().getData().getString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"));
        assertEquals(credential.getString("id"), assertion.getString("id"));
        JSONObject response = assertion.getJSONObject("response");
        KeyLink.verifyAssertion(clientData(assertion), ByteUtils.decode(response.getString("authenticatorData")),
                ByteUtils.decode(response.getString("signature")), key);
        return key;
    }

    @Test
    public void providerMakesAndUsesAPasskeyThatThePrivilegedServiceListsAndDeletes() throws Exception {
        JSONObject credential = providerCreate("bob");
        byte[] credentialId = ByteUtils.decode(credential.getString("id"));
        providerSigns(credential, null);

        String query = new JSONObject().put("akIndex", 15).put("rpId", RP).toString();
        JSONObject listed = response(call(Fido2PrivilegedService.class, new Intent().putExtra("operation", "query").putExtra("message", query), none));
        assertEquals(1, listed.getJSONArray("credentialList").length());
        assertArrayEquals(credentialId, bytes(listed.getJSONArray("credentialList").getJSONObject(0), "credential"));
        String delete = new JSONObject().put("akIndex", 15).put("rpId", RP).put("credentials", new JSONArray().put(credential.getString("id"))).toString();
        assertEquals(0, call(Fido2PrivilegedService.class, new Intent().putExtra("operation", "delete").putExtra("message", delete), none)
                .getIntExtra("status", -1));
        JSONObject after = response(call(Fido2PrivilegedService.class, new Intent().putExtra("operation", "query").putExtra("message", query), none));
        assertEquals(0, after.getJSONArray("credentialList").length());
    }

    @Test
    @Config(shadows = {KeyLink.UsbConnectionShadow.class, KeyLink.UsbRequestShadow.class})
    public void apiActivityOffersTheWaysThenTheCredentialChoiceOfASecurityKey() throws Exception {
        KeyLink.plug(true);
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(KeyLink.usbDevice(), true);
        for (String user : new String[] {"carol", "dave"}) {
            assertEquals(0, call(Fido2ApiService.class, publicRequest("reg", creation(RP, user, true, "cross-platform", true)),
                    usbKey(null)).getIntExtra("status", -1));
        }
        JSONObject request = new JSONObject().put("rpId", RP).put("challenge", ByteUtils.encode("sign".getBytes()));
        JSONObject assertion = response(call(Fido2ApiService.class, publicRequest("sign", request), usbKey("dave")));
        assertArrayEquals("dave".getBytes(), bytes(assertion, "userHandle"));
    }

    /** Picks the USB key on the way picker, then the named credential when the key offers several. */
    private Screen usbKey(String pick) {
        AtomicReference<Fido2ApiActivity> screen = new AtomicReference<>();
        return started -> {
            if (started != null) {
                assertEquals(Fido2ApiActivity.class.getName(), started.getComponent().getClassName());
                screen.set(Robolectric.buildActivity(Fido2ApiActivity.class, started).setup().get());
                idle();
                assertTrue(top(screen.get()) instanceof SelectFragment);
                screen.get().findViewById(ViewIds.layoutUsb).performClick();
            } else if (screen.get() != null && top(screen.get()) instanceof CredentialSelectFragment) {
                ListView list = screen.get().findViewById(ViewIds.lvCredentials);
                assertEquals(2, list.getCount());
                int position = pick.equals(list.getItemAtPosition(0)) ? 0 : 1;
                list.performItemClick(null, position, position);
            }
        };
    }

    private static Fragment top(Fido2ApiActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    @Test
    public void foreignRpAndBadMessageGetTheErrorReply() throws Exception {
        Intent foreign = call(Fido2ApiService.class, publicRequest("reg", creation("bank.example", "alice", false, "platform", true)), finger);
        assertEquals(ByteUtils.toInt(ErrorCode.SECURITY_ERR.getCode()), foreign.getIntExtra("status", 0));
        Intent bad = call(Fido2ApiService.class, new Intent().putExtra("operation", "reg").putExtra("message", "{\"rp\":")
                .putExtra("requestid", 7), none);
        assertEquals(ByteUtils.toInt(ErrorCode.NOT_SUPPORTED_ERR.getCode()), bad.getIntExtra("status", 0));
        assertEquals(7, bad.getIntExtra("requestid", 0));
    }
}
