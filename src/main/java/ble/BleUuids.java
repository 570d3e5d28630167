package ble;

import java.util.UUID;

/**
 * UUIDs of the FIDO GATT service that a security key offers over Bluetooth LE, as the FIDO
 * specification assigns them.
 */
public final class BleUuids {
    /** The FIDO service (16-bit 0xFFFD), which keys advertise. */
    public static final UUID scanServiceUuid = UUID.fromString("0000fffd-0000-1000-8000-00805f9b34fb");
    /** The 128-bit base that the FIDO characteristics below share, with service id FFF0. */
    public static final UUID altScanServiceUuid = UUID.fromString("f1d0fff0-deaa-ecee-b42f-c9ba7ed623bb");

    public static final UUID controlPoint = UUID.fromString("f1d0fff1-deaa-ecee-b42f-c9ba7ed623bb");
    public static final UUID status = UUID.fromString("f1d0fff2-deaa-ecee-b42f-c9ba7ed623bb");
    public static final UUID controlPointLength = UUID.fromString("f1d0fff3-deaa-ecee-b42f-c9ba7ed623bb");
    public static final UUID serviceRevisionBitfield = UUID.fromString("f1d0fff4-deaa-ecee-b42f-c9ba7ed623bb");
    /** Client characteristic configuration descriptor, written to turn status notifications on. */
    public static final UUID clientConfig = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BleUuids() {
    }
}
