package standin.key;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

import ble.BleUuids;
import webauthn2.CoseKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Joins the software security key of stubs/ to the host's USB, NFC and Bluetooth GATT shadows.
 * Where a shadow plays no device (USB report descriptor and interrupt transfers, ISO-DEP
 * transceive, GATT notifications) the small shadows below hand the bytes to the key.
 */
public final class KeyLink {
    public static volatile SecurityKey key;
    /** After this many answered BLE messages the key drops the link instead of answering; -1: never. */
    public static volatile int dropAfter = -1;
    private static final LinkedBlockingQueue<byte[]> hidReports = new LinkedBlockingQueue<>();

    public static final Class<?>[] SHADOWS = {UsbConnectionShadow.class, UsbRequestShadow.class, IsoDepShadow.class,
            GattShadow.class};

    private KeyLink() {
    }

    public static SecurityKey plug(boolean ctap2) {
        hidReports.clear();
        dropAfter = -1;
        key = new SecurityKey(ctap2);
        return key;
    }

    /** A HID-class USB device with one interface and its interrupt IN and OUT endpoints. */
    public static UsbDevice usbDevice() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "FIDO", UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 5),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 5)});
        UsbConfiguration configuration = new UsbConfiguration(1, "FIDO", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1050, 0x0407, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                "Soft", "Security Key", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    public static Tag nfcTag() {
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
    }

    /** A bonded key that offers the FIDO GATT service once an app connects to it. */
    public static BluetoothDevice bleDevice(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setName("Soft Key");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(BleUuids.scanServiceUuid,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.controlPoint,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(BleUuids.status,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            status.addDescriptor(new BluetoothGattDescriptor(BleUuids.clientConfig, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(status);
            BluetoothGattCharacteristic length = new BluetoothGattCharacteristic(BleUuids.controlPointLength,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            length.setValue(new byte[]{(byte) (key.controlPointLength >> 8), (byte) key.controlPointLength});
            service.addCharacteristic(length);
            BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(BleUuids.serviceRevisionBitfield,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            revision.setValue(new byte[]{(byte) 0xA0});
            service.addCharacteristic(revision);
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(status);
            gatt.connect();
        });
        return device;
    }

    /**
     * Checks a registration the app returned: the signature of a "packed" or "fido-u2f" statement
     * against its certificate, or of a self-attested "packed" one (no x5c) against the credential
     * key, over the hash of the client data. Returns the credential public key.
     */
    public static PublicKey verifyRegistration(byte[] clientDataJson, byte[] attestationObject, byte[] credentialId) throws Exception {
        byte[] clientDataHash = MessageDigest.getInstance("SHA-256").digest(clientDataJson);
        Map attestation = (Map) CborDecoder.decode(attestationObject).get(0);
        String fmt = ((UnicodeString) attestation.get(new UnicodeString("fmt"))).getString();
        byte[] authData = ((ByteString) attestation.get(new UnicodeString("authData"))).getBytes();
        Map attStmt = (Map) attestation.get(new UnicodeString("attStmt"));
        int idLength = ((authData[53] & 0xFF) << 8) | (authData[54] & 0xFF);
        CoseKey cose = CoseKey.fromBytes(Arrays.copyOfRange(authData, 55 + idLength, authData.length));
        PublicKey credentialKey = cose.toPublicKey();
        Array x5c = (Array) attStmt.get(new UnicodeString("x5c"));
        byte[] signed = "fido-u2f".equals(fmt)
                ? concat(new byte[1], Arrays.copyOf(authData, 32), clientDataHash, credentialId, new byte[]{4}, cose.x, cose.y)
                : concat(authData, clientDataHash);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        if (x5c == null) {
            signature.initVerify(credentialKey);
        } else {
            byte[] cert = ((ByteString) x5c.getDataItems().get(0)).getBytes();
            signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
        }
        signature.update(signed);
        if (!Arrays.equals(credentialId, Arrays.copyOfRange(authData, 55, 55 + idLength))
                || !signature.verify(((ByteString) attStmt.get(new UnicodeString("sig"))).getBytes())) {
            throw new AssertionError(fmt + " attestation does not verify");
        }
        return credentialKey;
    }

    /** Checks an assertion the app returned against the credential public key. */
    public static void verifyAssertion(byte[] clientDataJson, byte[] authenticatorData, byte[] sig, PublicKey publicKey) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(publicKey);
        signature.update(authenticatorData);
        signature.update(MessageDigest.getInstance("SHA-256").digest(clientDataJson));
        if (!signature.verify(sig)) {
            throw new AssertionError("assertion does not verify");
        }
    }

    /** A byte array of the public API's reply, which the app writes as a JSON array of numbers. */
    public static byte[] bytes(JSONObject reply, String name) throws Exception {
        JSONArray array = reply.getJSONArray(name);
        byte[] out = new byte[array.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) array.getInt(i);
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Implements(UsbDeviceConnection.class)
    public static class UsbConnectionShadow extends ShadowUsbDeviceConnection {
        /** Reads the HID report descriptor, which the plain shadow leaves empty. */
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            int n = Math.min(length, SecurityKey.REPORT_DESCRIPTOR.length);
            System.arraycopy(SecurityKey.REPORT_DESCRIPTOR, 0, buffer, 0, n);
            return n;
        }

        /** Each request completes when queued. */
        @Implementation
        protected UsbRequest requestWait() {
            return null;
        }
    }

    /** Interrupt transfers: OUT reports go to the key, IN reports are its answers in order. */
    @Implements(UsbRequest.class)
    public static class UsbRequestShadow {
        private UsbEndpoint endpoint;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.endpoint = endpoint;
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] report = new byte[length];
                buffer.get(report);
                hidReports.addAll(key.hidReport(report));
                return true;
            }
            try {
                byte[] report = hidReports.poll(5, TimeUnit.SECONDS);
                if (report == null) {
                    return false;
                }
                buffer.put(report);
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(IsoDep.class)
    public static class IsoDepShadow extends ShadowIsoDep {
        @Implementation
        protected byte[] transceive(byte[] data) {
            return key.apdu(data);
        }
    }

    /** Control point writes go to the key; its frames come back as status notifications. */
    @Implements(BluetoothGatt.class)
    public static class GattShadow extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt realGatt;
        private int answered;

        @Implementation
        protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
            int result = super.writeCharacteristic(characteristic, value, writeType);
            if (!BleUuids.controlPoint.equals(characteristic.getUuid())) {
                return result;
            }
            BluetoothGattCharacteristic status = characteristic.getService().getCharacteristic(BleUuids.status);
            List<byte[]> frames = key.bleWrite(value);
            if (!frames.isEmpty() && answered++ == dropAfter) {
                getGattCallback().onConnectionStateChange(realGatt, 0, BluetoothProfile.STATE_DISCONNECTED);
                return result;
            }
            for (byte[] frame : frames) {
                getGattCallback().onCharacteristicChanged(realGatt, status, frame);
            }
            return result;
        }
    }
}
