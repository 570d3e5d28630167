package webauthn2;

public enum Transport {
    USB("usb"),
    NFC("nfc"),
    BLE("ble"),
    INTERNAL("internal"),
    HYBRID("hybrid");

    public final String value;

    Transport(String value) {
        this.value = value;
    }

    /**
     * Unlike the other lookups, an unknown or null value returns null instead of throwing, so
     * callers must check the result.
     */
    public static Transport fromString(String value) {
        for (Transport transport : values()) {
            if (transport.value.equals(value)) {
                return transport;
            }
        }
        return null;
    }

    public String getValue() {
        return this.value;
    }

    @Override // java.lang.Enum
    public String toString() {
        return this.value;
    }
}
