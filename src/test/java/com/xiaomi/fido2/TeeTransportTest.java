package com.xiaomi.fido2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.SigningInfo;
import android.credentials.CredentialOption;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemProperties;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.CreateCredentialRequest;
import android.service.credentials.CredentialProviderService;
import android.service.credentials.GetCredentialRequest;
import android.util.Base64;
import android.widget.TextView;

import com.garletra.asm.R;
import com.garletra.fido2.ui.activity.AbstractMatcherActivity;
import com.xiaomi.fido2.matcher.FPTAuthActivity;
import com.xiaomi.fido2.matcher.TuiActivity;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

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
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemProperties;

import app.attest.CredentialInfo;
import app.credential.CredentialPassProxy;
import app.fido.FidoUtil;
import app.support.GlobalCacheManager;
import app.transport.UiCallback;
import app.util.ByteUtils;
import app.util.JsonHelper;
import auth.transport.AuthEnrollment;
import auth.transport.AuthRequest;
import auth.transport.AuthSession;
import auth.transport.AuthSettings;
import auth.transport.BiometricResult;
import auth.transport.CredentialSet;
import auth.transport.InternalMessenger;
import auth.transport.LocalTransport;
import auth.transport.PasskeyResult;
import auth.transport.SafetyKeyResult;
import fido.FidoService;
import fido.client.api.BaseClient;
import core.AppContext;
import fido.client.api.ClientManager;
import fido.client.api.ErrorException;
import fido.client.api.RequestSource;
import fido.client.api.TeeVersion;
import fido.daemon.AidlDaemonManager;
import fido2.Fido2Cache;
import fido2.Fido2Processor;
import fido2.WebAuthnException;
import remote.ITuiService;
import standin.credential.CredentialPassApp;
import standin.key.KeyLink;
import standin.appauth.VerifyServer;
import standin.tee.Fido2Ta;
import standin.tee.SecureElementDaemon;
import standin.tui.TrustedUiService;
import webauthn.AssertionResponse;
import webauthn.AttestationResponse;
import webauthn.ClientResponse;
import webauthn.CredentialListResponse;
import webauthn.ErrorCode;
import webauthn.RegisterRequest;
import webauthn.SignRequest;
import webauthn2.CoseKey;
import standin.Binders;

/**
 * The phone's own authenticators, run by Fido2Processor through the TeeTransport the client loads
 * by name, against the secure-element daemon and trusted-UI stand-ins; the user answers on the
 * fingerprint and PIN screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TeeTransportTest {
    private static final String PKG = "com.example.rp";
    private static final String RP = "example.com";
    private static final String TUI = "vendor.xiaomi.hardware.mitrustedui.IMiTrustedUIService/default";
    private static final String RESET_PROPERTY = "persist.sys.pay.fido2reset";
    private static final String PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";
    /** CUVM of a PIN-verified key kept in the TEE: method 4, protection 4. */
    private static final String CUVM_PIN_TEE = Base64.encodeToString(new byte[]{0, 0, 0, 4, 0, 4}, Base64.NO_WRAP);

    private final Application app = RuntimeEnvironment.getApplication();
    private final SecureElementDaemon daemon = new SecureElementDaemon();
    private final TrustedUiService tui = new TrustedUiService();
    private final CredentialPassApp credentialApp = new CredentialPassApp();
    private VerifyServer verifyServer;
    private ShadowFingerprintManager fingerprints;
    private ActivityController<? extends AbstractMatcherActivity> screen;
    /** What the user does on each fingerprint screen: true touches an enrolled finger. */
    private boolean fingerMatches = true;
    /** What the user does on the passkey picker: true picks the first passkey, false closes it. */
    private boolean passkeyPicked = true;

    private final UiCallback view = new UiCallback() {
        @Override
        public void onSafetyKeyCreationView(AuthEnrollment info, InternalMessenger<SafetyKeyResult> messenger) {
            messenger.sendResult(new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.CONTINUE));
        }

        @Override
        public void onSafetyKeyRequestView(AuthSettings info, InternalMessenger<SafetyKeyResult> messenger) {
            messenger.sendResult(new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.CONTINUE));
        }

        @Override
        public void onPasskeyCreationView(AuthSession session, InternalMessenger<PasskeyResult> messenger) {
            messenger.sendResult(new PasskeyResult(PasskeyResult.PasskeyOutcome.CONTINUE));
        }

        @Override
        public void onPasskeyRequestView(CredentialSet credentials, InternalMessenger<PasskeyResult> messenger) {
            messenger.sendResult(passkeyPicked ? new PasskeyResult(PasskeyResult.PasskeyOutcome.CONTINUE,
                    credentials.getCredentials().get(0)) : new PasskeyResult(PasskeyResult.PasskeyOutcome.CANCEL));
        }

        @Override
        public void onBiometricView(AuthRequest request, InternalMessenger<BiometricResult> messenger) {
            AbstractMatcherActivity.launch(app, request, messenger, request.getActivityClass());
        }
    };

    @Before
    public void setUp() throws Exception {
        Binders.register(AidlDaemonManager.serviceName, FidoService.class, FidoService.DESCRIPTOR, daemon);
        Binders.register(TUI, ITuiService.class, ITuiService.DESCRIPTOR, tui);
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("30820101")};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), PKG);
        ShadowBinder.setCallingUid(Process.myUid());
        verifyServer = new VerifyServer();
        verifyServer.publishAssetLinks(RP, new JSONArray().put(new JSONObject()
                .put("relation", new JSONArray().put(VerifyServer.RELATION))
                .put("target", new JSONObject().put("namespace", "android_app").put("package_name", PKG)
                        .put("sha256_cert_fingerprints", new JSONArray().put(FidoUtil.getSha256Fingerprint(app, PKG)))))
                .toString());
        ShadowSystemProperties.override(VerifyServer.PROPERTY, verifyServer.url());
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(AccountManager.get(app)).addAccount(new Account("user", "com.xiaomi"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new CredentialPassProxy().buildIntent(),
                new ComponentName("com.miui.contentcatcher", "CredentialPass"), credentialApp);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        clearInfoCache();
    }

    @After
    public void tearDown() throws Exception {
        verifyServer.close();
        clearInfoCache();
    }

    /** The process keeps getInfo answers per type; each test's secure element answers anew. */
    private static void clearInfoCache() throws Exception {
        Field cache = GlobalCacheManager.class.getDeclaredField("authInfoCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(GlobalCacheManager.getInstance())).clear();
    }

    @Test
    public void passkeyIsCreatedAfterTheFingerprintAndSigns() throws Exception {
        byte[] createHash = sha256("create");
        AttestationResponse created = (AttestationResponse) run(RequestSource.PROVIDER,
                providerCreate("required", createHash));
        Fido2Ta.Key key = onlyKey(15);
        assertArrayEquals(key.id, created.getCredentialId());
        PublicKey coseKey = credentialKey(created);
        for (int wait = 0; wait < 2000 && credentialApp.getReceived().isEmpty(); wait++) {
            Thread.sleep(5);
        }
        assertEquals(1, credentialApp.getReceived().get(0).type);
        assertEquals(Collections.singletonList(ByteUtils.toText(key.id)), credentialApp.getReceived().get(0).credentialIds);

        byte[] getHash = sha256("get");
        JSONObject response = json(run(RequestSource.PROVIDER, providerGet("[]", getHash)));
        assertEquals(ByteUtils.encode(key.id), response.getString("id"));
        verify(coseKey, response);
    }

    @Test
    public void safetyKeyAndDeviceKeyRegisterAndSign() throws Exception {
        AttestationResponse safety = (AttestationResponse) run(RequestSource.PROVIDER,
                providerCreate("discouraged", sha256("safety")));
        assertArrayEquals(onlyKey(0).id, safety.getCredentialId());
        byte[] getHash = sha256("safety get");
        String allow = "[{\"type\":\"public-key\",\"id\":\"" + ByteUtils.encode(safety.getCredentialId()) + "\"}]";
        JSONObject signed = json(run(RequestSource.PROVIDER, providerGet(allow, getHash)));
        verify(credentialKey(safety), signed);

        JSONObject deviceKey = new JSONObject().put("GMKeyID", "device-1");
        AttestationResponse device = (AttestationResponse) run(RequestSource.PUBLIC,
                publicIntent("reg", createOptions("discouraged").put("extensions", deviceKey)));
        assertArrayEquals(onlyKey(1).id, device.getCredentialId());
        AssertionResponse deviceSigned = (AssertionResponse) run(RequestSource.PUBLIC,
                publicIntent("sign", new JSONObject().put("rpId", RP).put("challenge", ByteUtils.encode("c".getBytes()))
                        .put("allowCredentials", new JSONArray(allow.replace(ByteUtils.encode(safety.getCredentialId()),
                                ByteUtils.encode(device.getCredentialId())))).put("extensions", deviceKey)));
        verify(credentialKey(device), json(deviceSigned));
    }

    @Test
    public void safetyKeyOnAnOlderSecureElementRegistersAndSigns() throws Exception {
        daemon.fido2Ta.version = TeeVersion.CODE_100.getCode();
        AttestationResponse created = (AttestationResponse) run(RequestSource.PROVIDER,
                providerCreate("discouraged", sha256("older")));
        assertArrayEquals(onlyKey(0).id, created.getCredentialId());
        assertEquals(Collections.singletonList(ByteUtils.toText(created.getCredentialId())),
                Fido2Cache.getLocalCacheKeyIds(app));
        String allow = "[{\"type\":\"public-key\",\"id\":\"" + ByteUtils.encode(created.getCredentialId()) + "\"}]";
        JSONObject signed = json(run(RequestSource.PROVIDER, providerGet(allow, sha256("older get"))));
        verify(credentialKey(created), signed);
    }

    @Test
    public void certificateKeyRegistersAfterThePinScreenThenUpdatesPinAndLogo() throws Exception {
        ShadowSystemProperties.override("vendor.xiaomi.trustedvm.version", "1");
        JSONObject certExtensions = new JSONObject().put("CUVM", CUVM_PIN_TEE).put("GMCert", "key-1");
        tui.userEnters("204862");
        AttestationResponse created = (AttestationResponse) run(RequestSource.PUBLIC,
                publicIntent("reg", createOptions("discouraged").put("extensions", certExtensions)));
        Fido2Ta.Key key = onlyKey(4);
        assertArrayEquals(key.id, created.getCredentialId());
        assertEquals("204862", tui.getPin());

        tui.userEnters("204862");
        tui.userEnters("975310");
        JSONObject cuvm = new JSONObject().put("CUVM", CUVM_PIN_TEE);
        run(RequestSource.PUBLIC, publicIntent("update_pin", new JSONObject().put("rpId", RP)
                .put("credentialId", ByteUtils.encode(key.id)).put("extensions", cuvm)));
        assertEquals("975310", tui.getPin());
        assertEquals(1, key.pinChanges);

        byte[] logo = new byte[3000];
        Arrays.fill(logo, (byte) 7);
        run(RequestSource.PUBLIC, publicIntent("set_tui", new JSONObject().put("rpId", RP)
                .put("logo", ByteUtils.encode(logo)).put("extensions", cuvm)));
        assertArrayEquals(logo, daemon.fido2Ta.getLogo(RP));
        assertEquals(2, tui.getLogo().size());
    }

    @Test
    public void listShowsTheCredentialsAndDeleteRemovesOne() throws Exception {
        run(RequestSource.PROVIDER, providerCreate("required", sha256("a")));
        run(RequestSource.PROVIDER, providerCreate("required", sha256("b")));
        String query = new JSONObject().put("rpId", RP).put("akIndex", 15).toString();
        CredentialListResponse listed = (CredentialListResponse) run(RequestSource.PRIVILEGED,
                new Intent().putExtra("operation", "query").putExtra("message", query));
        assertEquals(2, listed.credentialList.size());
        CredentialInfo first = listed.credentialList.get(0);
        assertEquals(RP, new String(first.rpId));

        run(RequestSource.PRIVILEGED, new Intent().putExtra("operation", "delete")
                .putExtra("message", new JSONObject().put("rpId", RP).put("akIndex", 15)
                        .put("credentials", new JSONArray().put(ByteUtils.encode(first.credential))).toString()));
        listed = (CredentialListResponse) run(RequestSource.PRIVILEGED,
                new Intent().putExtra("operation", "query").putExtra("message", query));
        assertEquals(1, listed.credentialList.size());
        assertTrue(!Arrays.equals(first.credential, listed.credentialList.get(0).credential));
        assertEquals(TeeVersion.CODE_210, ClientManager.getInstance().getTeeVersion());
    }

    @Test
    public void resetAskedForRunsAtTheNextStartAndKeepsPasskeys() throws Exception {
        run(RequestSource.PROVIDER, providerCreate("discouraged", sha256("s")));
        run(RequestSource.PROVIDER, providerCreate("required", sha256("p")));
        ErrorException deferred = (ErrorException) run(RequestSource.PUBLIC, publicIntent("reset", new JSONObject()));
        assertEquals(ErrorCode.NOT_SUPPORTED_ERR, deferred.getError());
        assertEquals("1", SystemProperties.get(RESET_PROPERTY));

        AppContext.getAuthenticatorReset().onLaunch();
        for (int i = 0; i < 200 && onlyKeys(0) != 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, onlyKeys(0));
        assertEquals(1, onlyKeys(15));
        assertEquals("0", SystemProperties.get(RESET_PROPERTY));
    }

    @Test
    public void unmatchedFingerprintAndCancelledPinScreenEndInTheirErrors() throws Exception {
        fingerMatches = false;
        WebAuthnException fingerprint = (WebAuthnException) run(RequestSource.PROVIDER,
                providerCreate("required", sha256("no")));
        assertEquals(39, fingerprint.getErrorCode());
        assertTrue(daemon.fido2Ta.getKeys().isEmpty());

        tui.userCancels();
        WebAuthnException pin = (WebAuthnException) run(RequestSource.PUBLIC, publicIntent("reg",
                createOptions("discouraged").put("extensions", new JSONObject().put("CUVM", CUVM_PIN_TEE).put("GMCert", "key-1"))));
        assertEquals(39, pin.getErrorCode());
        assertTrue(daemon.fido2Ta.getKeys().isEmpty());

        fingerMatches = true;
        run(RequestSource.PROVIDER, providerCreate("required", sha256("picked")));
        passkeyPicked = false;
        WebAuthnException picker = (WebAuthnException) run(RequestSource.PROVIDER, providerGet("[]", sha256("closed")));
        assertEquals(39, picker.getErrorCode());
    }

    /**
     * Runs the request as the client API does: the client loads TeeTransport by name, the
     * transport gets the options and the view, and Fido2Processor runs on a worker thread while
     * the main looper serves the screens. Returns the response or the exception.
     */
    private Object run(RequestSource source, Intent intent) throws Exception {
        Service service = Robolectric.buildService(Host.class).create().get();
        BaseClient<?> client = source == RequestSource.PRIVILEGED
                ? ClientManager.getInstance().getPrivilegedClient(service, intent)
                : ClientManager.getInstance().getServiceApiClient(service, intent, source);
        LocalTransport transport = client.localClient;
        assertTrue(transport instanceof TeeTransport);
        transport.initRequest(client.request.getRequestOptions());
        transport.attachView(view);
        FutureTask<Object> task = new FutureTask<>((Callable<Object>) () -> {
            try {
                if (!transport.forceLocal() && "sign".equals(intent.getStringExtra("operation")) && !transport.hasLocalAuth()) {
                    return new AssertionError("no local credential");
                }
                return new Fido2Processor(app, client.request, transport).process();
            } catch (Exception e) {
                return e;
            }
        });
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                answer(started);
            }
            Thread.sleep(5);
        }
        Object result = task.get();
        if (result instanceof AssertionError) {
            throw (AssertionError) result;
        }
        return result;
    }

    /** The bound service a request arrives at. */
    public static class Host extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private void answer(Intent started) {
        if (started.getComponent().getClassName().equals(TuiActivity.class.getName())) {
            screen = Robolectric.buildActivity(TuiActivity.class, started).setup();
            return;
        }
        screen = Robolectric.buildActivity(FPTAuthActivity.class, started).setup();
        if (fingerMatches) {
            fingerprints.authenticationSucceeds();
            return;
        }
        fingerprints.authenticationFails();
        FPTAuthActivity activity = (FPTAuthActivity) screen.get();
        assertEquals(app.getString(R.string.auth_fingerprint_content_message_error),
                ((TextView) activity.findViewById(R.id.auth_fingerprint_content_message)).getText().toString());
        activity.findViewById(R.id.cancel).performClick();
    }

    private int onlyKeys(int type) {
        int count = 0;
        for (Fido2Ta.Key key : daemon.fido2Ta.getKeys()) {
            count += key.type == type ? 1 : 0;
        }
        return count;
    }

    private Fido2Ta.Key onlyKey(int type) {
        Fido2Ta.Key found = null;
        for (Fido2Ta.Key key : daemon.fido2Ta.getKeys()) {
            if (key.type == type) {
                assertEquals(null, found);
                found = key;
            }
        }
        assertNotNull(found);
        return found;
    }

    private static JSONObject createOptions(String residentKey) throws Exception {
        return new JSONObject()
                .put("rp", new JSONObject().put("id", RP).put("name", "Example"))
                .put("user", new JSONObject().put("id", ByteUtils.encode("alice".getBytes())).put("name", "alice").put("displayName", "Alice"))
                .put("challenge", ByteUtils.encode("challenge".getBytes()))
                .put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)))
                .put("authenticatorSelection", new JSONObject().put("residentKey", residentKey));
    }

    /** The public API takes the options in the app's own JSON form of its request classes. */
    private static Intent publicIntent(String operation, JSONObject options) throws Exception {
        Object request = "reg".equals(operation) ? new RegisterRequest(options)
                : "sign".equals(operation) ? new SignRequest(options) : null;
        return new Intent().putExtra("operation", operation)
                .putExtra("message", request == null ? options.toString() : JsonHelper.toJson(request));
    }

    private static Intent providerCreate(String residentKey, byte[] hash) throws Exception {
        Bundle data = new Bundle();
        data.putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", createOptions(residentKey).toString());
        data.putByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH", hash);
        return new Intent().putExtra("operation", "reg").putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST,
                new CreateCredentialRequest(new CallingAppInfo(PKG, new SigningInfo()), PUBLIC_KEY, data));
    }

    private static Intent providerGet(String allowCredentials, byte[] hash) throws Exception {
        Bundle data = new Bundle();
        data.putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", new JSONObject().put("rpId", RP)
                .put("challenge", ByteUtils.encode("challenge".getBytes())).put("allowCredentials", new JSONArray(allowCredentials)).toString());
        data.putByteArray("androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH", hash);
        return new Intent().putExtra("operation", "sign").putExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST,
                new GetCredentialRequest(new CallingAppInfo(PKG, new SigningInfo()),
                        Collections.singletonList(new CredentialOption.Builder(PUBLIC_KEY, data, data).build())));
    }

    private static JSONObject json(Object response) throws Exception {
        return new JSONObject(((ClientResponse) response).toJson());
    }

    /** The COSE key in the attested credential data of a WebAuthn attestation object. */
    private static PublicKey credentialKey(AttestationResponse response) throws Exception {
        Map attestation = (Map) CborDecoder.decode(response.getAttestationObject()).get(0);
        byte[] authData = ((ByteString) attestation.get(new UnicodeString("authData"))).getBytes();
        int idLength = ((authData[53] & 0xff) << 8) | (authData[54] & 0xff);
        byte[] cose = Arrays.copyOfRange(authData, 55 + idLength, authData.length);
        return CoseKey.fromBytes(cose).toPublicKey();
    }

    /** Checks an assertion's signature over authenticatorData and the hash of its client data. */
    private static void verify(PublicKey key, JSONObject assertion) throws Exception {
        JSONObject response = assertion.getJSONObject("response");
        KeyLink.verifyAssertion(ByteUtils.decode(response.getString("clientDataJSON")),
                ByteUtils.decode(response.getString("authenticatorData")), ByteUtils.decode(response.getString("signature")), key);
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes());
    }
}
