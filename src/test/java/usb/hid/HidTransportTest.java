package usb.hid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import fido2.request.CredentialRequest;

import java.security.PublicKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.key.KeyLink;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {KeyLink.UsbConnectionShadow.class, KeyLink.UsbRequestShadow.class})
public class HidTransportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private JSONObject run(CredentialRequest request) throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = KeyLink.usbDevice();
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return KeyLink.process(context, request, HidHelper.openHidDevice(usbManager, device));
    }

    @Test
    public void u2fOnlyKeyRegistersAndSignsThroughTheU2fFallback() throws Exception {
        KeyLink.plug(false);
        JSONObject registration = run(KeyLink.request(context, null));
        PublicKey publicKey = KeyLink.verifyRegistration(registration);
        JSONObject assertion = run(KeyLink.request(context, registration.getString("id")));
        KeyLink.verifyAssertion(assertion, publicKey);
        assertEquals(registration.getString("id"), assertion.getString("id"));
    }

    @Test
    public void ctap2KeyRegistersAndSigns() throws Exception {
        KeyLink.plug(true);
        JSONObject registration = run(KeyLink.request(context, null));
        PublicKey publicKey = KeyLink.verifyRegistration(registration);
        KeyLink.verifyAssertion(run(KeyLink.request(context, registration.getString("id"))), publicKey);
    }
}
