package connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import app.attest.ByteArrays;
import app.attest.CborConverter;
import app.transport.BaseTransport;
import app.util.ByteUtils;
import app.util.Logger2;

import ble.BleUuids;

import co.nstant.in.cbor.CborException;

import fido2.Fido2Cache;
import fido2.WebAuthnException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import webauthn2.Transport;

/**
 * Transport to a bonded security key over the FIDO GATT service: requests go to the control point
 * in fragments of the key's control point length, answers come back as status notifications. The
 * frames are MSG (0x83), KEEPALIVE (0x82) and ERROR (0xBF), as for CTAPHID but without a channel.
 * connect and exec block, so they run on a worker thread.
 */
@SuppressLint("MissingPermission")
public class BleConnection extends BaseTransport<Object> {
    private static final String TAG = "BleConnection";
    private static final long TIMEOUT_SECONDS = 30;
    /** Queued when the link drops, so a blocked wait ends at once. */
    private static final byte[] DISCONNECTED = new byte[0];

    public final Context context;
    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic controlPoint;
    public int controlPointLength = 20;
    public volatile boolean connected;

    /** Answers to connect, discover, read and write steps, one entry per callback. */
    private final BlockingQueue<byte[]> events = new LinkedBlockingQueue<>();
    /** Status notifications, one entry per frame. */
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger2.info(TAG, "onConnectionStateChange status=" + status + ",newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                events.offer(new byte[]{(byte) status});
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                events.offer(DISCONNECTED);
                frames.offer(DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            events.offer(new byte[]{(byte) status});
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            events.offer(status == BluetoothGatt.GATT_SUCCESS && value != null ? value : new byte[0]);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            events.offer(new byte[]{(byte) status});
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            events.offer(new byte[]{(byte) status});
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (BleUuids.status.equals(characteristic.getUuid()) && value != null && value.length > 0) {
                frames.offer(value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };

    public BleConnection(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    /**
     * Connects, finds the FIDO service, reads the control point length, selects FIDO2 where the key
     * offers it and turns status notifications on. On success the key's address is cached, so the
     * next request can offer it without a scan. Returns false on any failure.
     */
    public boolean connect() {
        Logger2.info(TAG, "connect " + device.getAddress());
        try {
            events.clear();
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null || !success(await(events))) {
                return false;
            }
            connected = true;
            if (!gatt.discoverServices() || !success(await(events))) {
                return false;
            }
            BluetoothGattService service = gatt.getService(BleUuids.scanServiceUuid);
            if (service == null) {
                service = gatt.getService(BleUuids.altScanServiceUuid);
            }
            if (service == null) {
                Logger2.error(TAG, "connect no fido service");
                return false;
            }
            controlPoint = service.getCharacteristic(BleUuids.controlPoint);
            BluetoothGattCharacteristic status = service.getCharacteristic(BleUuids.status);
            BluetoothGattCharacteristic length = service.getCharacteristic(BleUuids.controlPointLength);
            if (controlPoint == null || status == null || length == null) {
                Logger2.error(TAG, "connect missing characteristic");
                return false;
            }
            if (!gatt.readCharacteristic(length)) {
                return false;
            }
            byte[] value = await(events);
            if (value.length < 2) {
                return false;
            }
            controlPointLength = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);

            // Bit 0x20 of the revision bitfield offers FIDO2; writing it back selects it.
            BluetoothGattCharacteristic revision = service.getCharacteristic(BleUuids.serviceRevisionBitfield);
            if (revision != null && gatt.readCharacteristic(revision)) {
                byte[] bits = await(events);
                if (bits.length > 0 && (bits[0] & 0x20) != 0 && !(write(revision, new byte[]{0x20}))) {
                    return false;
                }
            }

            BluetoothGattDescriptor config = status.getDescriptor(BleUuids.clientConfig);
            if (!gatt.setCharacteristicNotification(status, true) || config == null) {
                Logger2.error(TAG, "connect notification failed");
                return false;
            }
            boolean written;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                written = gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                written = gatt.writeDescriptor(config);
            }
            if (!written || !success(await(events))) {
                return false;
            }
            Fido2Cache.saveBleCache(context, device.getAddress());
            Logger2.info(TAG, "connect success, control point length " + controlPointLength);
            return true;
        } catch (IOException e) {
            Logger2.error(TAG, "connect failed", e);
            return false;
        }
    }

    @Override
    public void prepare() throws WebAuthnException {
        statistic("ble", mCredentialRequest.getRequestJson());
        if (!connected) {
            throw new WebAuthnException((byte) 11);
        }
    }

    /**
     * A CTAP2 command travels as its command byte and CBOR; command 0 is a U2F message whose bytes
     * follow the leading 0. An ERROR frame yields just its one-byte code.
     */
    @Override
    public byte[] exec(byte command, CborConverter cborConverter) throws WebAuthnException, CborException {
        byte[] cbor = cborConverter == null ? null : cborConverter.toBytes();
        try {
            return exchange((byte) 0x83, ByteArrays.prefixOne(command, cbor));
        } catch (IOException e) {
            Logger2.error(TAG, "exec failed", e);
            throw new WebAuthnException((byte) 11);
        }
    }

    public byte[] exchange(byte command, byte[] request) throws IOException {
        Logger2.debug(TAG, "exchange request:" + ByteUtils.toHexString(request));
        frames.clear();
        int offset = Math.min(request.length, controlPointLength - 3);
        byte[] first = new byte[3 + offset];
        first[0] = command;
        first[1] = (byte) (request.length >> 8);
        first[2] = (byte) request.length;
        System.arraycopy(request, 0, first, 3, offset);
        if (!write(controlPoint, first)) {
            throw new IOException("write failed");
        }
        for (int seq = 0; offset < request.length; seq = (seq + 1) & 0x7F) {
            int n = Math.min(request.length - offset, controlPointLength - 1);
            byte[] fragment = new byte[1 + n];
            fragment[0] = (byte) seq;
            System.arraycopy(request, offset, fragment, 1, n);
            if (!write(controlPoint, fragment)) {
                throw new IOException("write failed");
            }
            offset += n;
        }

        while (true) {
            byte[] frame = await(frames);
            if (frame[0] == (byte) 0x82) {
                Logger2.debug(TAG, "keep alive");
                continue;
            }
            if (frame.length < 3) {
                throw new IOException("short frame");
            }
            int length = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            response.write(frame, 3, Math.min(frame.length - 3, length));
            // Continuation frames carry sequence numbers 0..0x7F, then wrap.
            for (int seq = 0; response.size() < length; seq = (seq + 1) & 0x7F) {
                byte[] next = await(frames);
                if (next[0] != seq) {
                    throw new IOException("Invalid sequence");
                }
                response.write(next, 1, Math.min(next.length - 1, length - response.size()));
            }
            byte[] body = response.toByteArray();
            Logger2.debug(TAG, "exchange receive:" + ByteUtils.toHexString(body));
            if (frame[0] == (byte) 0xBF) {
                return new byte[]{body.length > 0 ? body[0] : 0x7F};
            }
            if (frame[0] != command) {
                throw new IOException("Invalid command");
            }
            return body;
        }
    }

    @Override
    public Transport[] getTransports() {
        List<Transport> list = getAuthenticatorTransport();
        // Falls back to BLE when the authenticator reports no transports.
        if (list == null || list.isEmpty()) {
            return new Transport[]{Transport.BLE};
        }
        return list.toArray(new Transport[list.size()]);
    }

    public void stop() {
        Logger2.info(TAG, "stop()");
        connected = false;
        frames.offer(DISCONNECTED);
        events.offer(DISCONNECTED);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private boolean write(BluetoothGattCharacteristic characteristic, byte[] value) throws IOException {
        boolean sent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            sent = gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    == BluetoothGatt.GATT_SUCCESS;
        } else {
            characteristic.setValue(value);
            sent = gatt.writeCharacteristic(characteristic);
        }
        return sent && success(await(events));
    }

    private static boolean success(byte[] status) {
        return status.length == 1 && status[0] == BluetoothGatt.GATT_SUCCESS;
    }

    /** Waits for the next entry; a dropped link or no answer in time is an IOException. */
    private byte[] await(BlockingQueue<byte[]> queue) throws IOException {
        try {
            byte[] value = queue.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (value == null) {
                throw new IOException("timeout");
            }
            if (value == DISCONNECTED) {
                throw new IOException("disconnected");
            }
            return value;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
