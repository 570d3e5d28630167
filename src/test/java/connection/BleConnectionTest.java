package connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import fido2.WebAuthnException;
import fido2.Fido2Cache;

import java.security.PublicKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.key.KeyLink;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {KeyLink.GattShadow.class})
public class BleConnectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private BleConnection connect(BluetoothDevice device) {
        BleConnection connection = new BleConnection(context, device);
        assertTrue(connection.connect());
        return connection;
    }

    /** Requests and answers span several control point frames; the key is cached for the next request. */
    @Test
    public void keyRegistersAndSignsOverGatt() throws Exception {
        KeyLink.plug(true);
        BluetoothDevice device = KeyLink.bleDevice("11:22:33:44:55:66");
        JSONObject registration = KeyLink.process(context, KeyLink.request(context, null), connect(device));
        PublicKey publicKey = KeyLink.verifyRegistration(registration);
        JSONObject assertion = KeyLink.process(context, KeyLink.request(context, registration.getString("id")), connect(device));
        KeyLink.verifyAssertion(assertion, publicKey);
        assertEquals("11:22:33:44:55:66", Fido2Cache.getBleCache(context));
    }

    @Test
    public void keyThatDisconnectsMidExchangeFailsTheRequest() throws Exception {
        KeyLink.plug(true);
        KeyLink.dropAfter = 1;
        BleConnection connection = connect(KeyLink.bleDevice("11:22:33:44:55:77"));
        try {
            KeyLink.process(context, KeyLink.request(context, null), connection);
            fail();
        } catch (WebAuthnException e) {
            assertEquals(11, e.getErrorCode());
        }
    }
}
