package com.dorrotro.android.uaf.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class) // TEMP
public class UafClientActivityTest {
    private static final String CALLER = "com.example.rp";
    private static final byte[] CERT = "rp signing certificate".getBytes();
    private String facetID;

    @Before
    public void installCaller() throws Exception {
        com.garletra.android.framework.service.Fido.init(RuntimeEnvironment.getApplication()); // TEMP
        PackageInfo info = new PackageInfo();
        info.packageName = CALLER;
        info.signatures = new Signature[] {new Signature(CERT)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        facetID = "android:apk-key-hash:" + Base64.encodeToString(
                MessageDigest.getInstance("SHA1").digest(CERT), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Starts the UAF client as an app does with startActivityForResult and returns its result. */
    private Intent send(String type, String uafProtocolMessage) throws InterruptedException {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION")
                .setType("application/fido.uaf_client+json").putExtra("UAFIntentType", type);
        if (uafProtocolMessage != null) {
            JsonObject message = new JsonObject();
            message.addProperty("uafProtocolMessage", uafProtocolMessage);
            intent.putExtra("message", message.toString());
        }
        ActivityController<UafClientActivity> controller = Robolectric.buildActivity(UafClientActivity.class, intent);
        shadowOf(controller.get()).setCallingPackage(CALLER);
        controller.create();
        for (int i = 0; i < 3000 && !controller.get().isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        return shadowOf(controller.get()).getResultIntent();
    }

    private static String request(String op, String appID, String body) {
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op + "\",\"appID\":\"" + appID
                + "\",\"serverData\":\"sd\"}" + body + "}]";
    }

    @Test
    public void uafErrorCodes() throws Exception {
        Intent result = send("UAF_OPERATION", request("Reg", "https://rp.example/facets",
                ",\"challenge\":\"abc\",\"username\":\"alice\",\"policy\":{\"accepted\":[[{}]]}").replace("https", "http"));
        assertEquals("UAF_OPERATION_RESULT", result.getStringExtra("UAFIntentType"));
        assertEquals(7, result.getShortExtra("errorCode", (short) -1));
        assertEquals(6, send("UAF_OPERATION", "[{\"header\":{}}]").getShortExtra("errorCode", (short) -1));
        assertEquals(4, send("CHECK_POLICY", request("Reg", facetID, ",\"challenge\":\"abc\",\"policy\":{\"accepted\":[[{}]]}")
                .replace("\"minor\":0", "\"minor\":1")).getShortExtra("errorCode", (short) -1));
    }
}
