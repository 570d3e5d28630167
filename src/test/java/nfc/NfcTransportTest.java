package nfc;

import android.content.Context;
import android.nfc.tech.IsoDep;

import java.security.PublicKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.key.KeyLink;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {KeyLink.IsoDepShadow.class})
public class NfcTransportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The attestation answer is longer than one short APDU, so it arrives through 61xx and GET RESPONSE. */
    @Test
    public void keyRegistersAndSignsOverIsoDep() throws Exception {
        KeyLink.plug(true);
        JSONObject registration = KeyLink.process(context, KeyLink.request(context, null), new NfcTransport(IsoDep.get(KeyLink.nfcTag())));
        PublicKey publicKey = KeyLink.verifyRegistration(registration);
        JSONObject assertion = KeyLink.process(context, KeyLink.request(context, registration.getString("id")),
                new NfcTransport(IsoDep.get(KeyLink.nfcTag())));
        KeyLink.verifyAssertion(assertion, publicKey);
    }
}
