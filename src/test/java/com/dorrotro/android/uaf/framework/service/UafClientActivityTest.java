package com.dorrotro.android.uaf.framework.service;

import static com.dorrotro.android.fido.asm.implementation.authenticatorcore.TLVCommandEncoder.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import app.resids.ViewIds;
import com.garletra.android.framework.service.Fido;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xiaomi.fido1.matcher.FPTActivity;

import fido.FidoService;
import fido.daemon.AidlDaemonManager;
import standin.facets.AppIdServer;
import standin.tee.SecureElementDaemon;

import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import standin.Binders;

/** An app sends the FIDO UAF client intent; the client runs it through the ASM of this app. */
@RunWith(RobolectricTestRunner.class)
public class UafClientActivityTest {
    private static final String CALLER = "com.example.rp";
    private static final byte[] CERT = "rp signing certificate".getBytes();
    private static final String AAID = "4D4D#0001";
    private Application app;
    private ShadowFingerprintManager fingerprints;
    private String facetID;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fido keeps the context of its first init; each test has its own Application
        ReflectionHelpers.setStaticField(Fido.class, "mFido", null);
        Fido.init(app);
        ShadowSystemProperties.override("persist.vendor.sys.pay.fido", AAID + ":01");
        Binders.register(AidlDaemonManager.serviceName, FidoService.class, FidoService.DESCRIPTOR, new SecureElementDaemon());
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        ReflectionHelpers.callInstanceMethod(fingerprints, "setEnrolledFingerprints",
                ClassParameter.from(Fingerprint[].class, new Fingerprint[] {new Fingerprint("thumb", 0, 7, 0)}));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c")};
        PackageInfo info = new PackageInfo();
        info.packageName = CALLER;
        info.signatures = new Signature[] {new Signature(CERT)};
        shadowOf(app.getPackageManager()).installPackage(info);
        facetID = "android:apk-key-hash:" + Base64.encodeToString(
                MessageDigest.getInstance("SHA1").digest(CERT), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** Starts the UAF client as an app does with startActivityForResult. */
    private static ActivityController<UafClientActivity> start(String type, String uafProtocolMessage) {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION")
                .setType("application/fido.uaf_client+json").putExtra("UAFIntentType", type);
        if (uafProtocolMessage != null) {
            JsonObject message = new JsonObject();
            message.addProperty("uafProtocolMessage", uafProtocolMessage);
            intent.putExtra("message", message.toString());
        }
        ActivityController<UafClientActivity> controller = Robolectric.buildActivity(UafClientActivity.class, intent);
        shadowOf(controller.get()).setCallingPackage(CALLER);
        return controller.create();
    }

    private static Intent result(ActivityController<UafClientActivity> client) throws InterruptedException {
        for (int i = 0; i < 1000 && !client.get().isFinishing(); i++) {
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(client.get()).getResultCode());
        return shadowOf(client.get()).getResultIntent();
    }

    private static short errorCode(Intent result) {
        return result.getShortExtra("errorCode", (short) -1);
    }

    private Intent send(String type, String uafProtocolMessage) throws InterruptedException {
        return result(start(type, uafProtocolMessage));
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

    /** Sends a request that reaches the fingerprint prompt, and lets the finger match. */
    private JsonObject sendWithFingerprint(String uafProtocolMessage) throws InterruptedException {
        return fingerprint(start("UAF_OPERATION", uafProtocolMessage));
    }

    private JsonObject fingerprint(ActivityController<UafClientActivity> client) throws InterruptedException {
        Intent prompt = started(FPTActivity.class);
        Robolectric.buildActivity(FPTActivity.class, prompt).create().start().resume();
        fingerprints.authenticationSucceeds();
        Intent result = result(client);
        assertEquals(0, errorCode(result));
        String message = JsonParser.parseString(result.getStringExtra("message")).getAsJsonObject()
                .get("uafProtocolMessage").getAsString();
        return JsonParser.parseString(message).getAsJsonArray().get(0).getAsJsonObject();
    }

    private static String request(String op, String appID, String body) {
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op + "\",\"appID\":\"" + appID
                + "\",\"serverData\":\"sd\"}" + body + "}]";
    }

    private static String policy(String aaid) {
        return ",\"policy\":{\"accepted\":[[{\"aaid\":[\"" + aaid + "\"]}]]}";
    }

    @Test
    public void discoveryListsTheAsmAuthenticator() throws Exception {
        Intent result = send("DISCOVER", null);
        assertEquals("DISCOVER_RESULT", result.getStringExtra("UAFIntentType"));
        assertEquals(0, errorCode(result));
        JsonObject data = JsonParser.parseString(result.getStringExtra("discoveryData")).getAsJsonObject();
        JsonObject authenticator = data.getAsJsonArray("availableAuthenticators").get(0).getAsJsonObject();
        assertEquals(AAID, authenticator.get("aaid").getAsString());
        assertEquals("UAFV1TLV", authenticator.get("assertionScheme").getAsString());
        assertEquals(1, data.getAsJsonArray("supportedUAFVersions").size());
    }

    @Test
    public void registersAuthenticatesAndDeregisters() throws Exception {
        assertEquals(0, errorCode(send("CHECK_POLICY", request("Reg", facetID, ",\"challenge\":\"c\"" + policy(AAID)))));

        JsonObject reg = sendWithFingerprint(request("Reg", facetID, ",\"challenge\":\"reg-1\",\"username\":\"alice\"" + policy(AAID)));
        assertEquals("sd", reg.getAsJsonObject("header").get("serverData").getAsString());
        JsonObject fcParams = JsonParser.parseString(new String(Base64.decode(reg.get("fcParams").getAsString(),
                Base64.URL_SAFE))).getAsJsonObject();
        assertEquals("reg-1", fcParams.get("challenge").getAsString());
        assertEquals(facetID, fcParams.get("facetID").getAsString());
        JsonArray assertions = reg.getAsJsonArray("assertions");
        assertEquals("UAFV1TLV", assertions.get(0).getAsJsonObject().get("assertionScheme").getAsString());

        JsonObject auth = sendWithFingerprint(request("Auth", facetID, ",\"challenge\":\"auth-1\"" + policy(AAID)));
        byte[] assertion = Base64.decode(auth.getAsJsonArray("assertions").get(0).getAsJsonObject()
                .get("assertion").getAsString(), Base64.URL_SAFE);
        byte[] signedData = findTlv(findTlv(assertion, TAG_UAFV1_AUTH_ASSERTION), TAG_UAFV1_SIGNED_DATA);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(auth.get("fcParams").getAsString().getBytes()),
                findTlv(signedData, TAG_FINAL_CHALLENGE_HASH));

        Intent dereg = send("UAF_OPERATION", request("Dereg", facetID,
                ",\"authenticators\":[{\"aaid\":\"" + AAID + "\",\"keyID\":\"\"}]"));
        assertEquals(0, errorCode(dereg));
        // nothing is registered for the app any more
        assertEquals(5, errorCode(send("UAF_OPERATION", request("Auth", facetID, ",\"challenge\":\"c\"" + policy(AAID)))));
    }

    @Test
    public void severalAcceptedChoicesAreOfferedForSelection() throws Exception {
        ActivityController<UafClientActivity> client = start("UAF_OPERATION", request("Reg", "",
                ",\"challenge\":\"c\",\"username\":\"bob\",\"policy\":{\"accepted\":[[{\"aaid\":[\"" + AAID
                + "\"]}],[{\"userVerification\":2}]]}"));
        SelectAuthenticatorActivity select = Robolectric.buildActivity(SelectAuthenticatorActivity.class,
                started(SelectAuthenticatorActivity.class)).setup().get();
        ListView list = select.findViewById(ViewIds.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(select.findViewById(ViewIds.okButton).isEnabled());
        shadowOf(list).performItemClick(1);
        select.findViewById(ViewIds.okButton).performClick();
        assertEquals(1, fingerprint(client).getAsJsonArray("assertions").size());
    }

    @Test
    public void uafErrorCodes() throws Exception {
        assertEquals(5, errorCode(send("UAF_OPERATION", request("Reg", facetID,
                ",\"challenge\":\"c\",\"username\":\"alice\"" + policy("FFFF#0001")))));
        // an AppID that is neither the caller's facet nor HTTPS
        assertEquals(7, errorCode(send("UAF_OPERATION", request("Reg", "android:apk-key-hash:other",
                ",\"challenge\":\"c\",\"username\":\"alice\"" + policy(AAID)))));
        // only trusted callers get the device ID
        assertEquals(4, errorCode(send("UAF_OPERATION", request("GetDeviceID", facetID, policy(AAID)))));
        assertEquals(4, errorCode(send("CHECK_POLICY", request("Reg", facetID, policy(AAID)).replace("\"minor\":0", "\"minor\":1"))));
        assertEquals(6, errorCode(send("UAF_OPERATION", "[{\"header\":{}}]")));
    }

    @Test
    public void httpsAppIdAnswersByTheTrustedFacetsListItsServerGives() throws Exception {
        AppIdServer server = new AppIdServer();
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
        try {
            String facets = "{\"trustedFacets\":[{\"version\":{\"major\":1,\"minor\":0},\"ids\":[\"%s\"]}]}";
            server.publish("/app", String.format(facets, facetID));
            server.publish("/other", String.format(facets, "android:apk-key-hash:other"));
            String appID = server.url("/app");
            JsonObject reg = sendWithFingerprint(request("Reg", appID, ",\"challenge\":\"c\",\"username\":\"alice\"" + policy(AAID)));
            assertEquals(appID, reg.getAsJsonObject("header").get("appID").getAsString());
            assertEquals("sd", reg.getAsJsonObject("header").get("serverData").getAsString());
            JsonObject auth = sendWithFingerprint(request("Auth", appID, ",\"challenge\":\"a\"" + policy(AAID)));
            assertEquals(appID, auth.getAsJsonObject("header").get("appID").getAsString());
            assertEquals(7, errorCode(send("UAF_OPERATION", request("Reg", server.url("/other"),
                    ",\"challenge\":\"c\",\"username\":\"alice\"" + policy(AAID)))));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            server.close();
        }
    }
}
