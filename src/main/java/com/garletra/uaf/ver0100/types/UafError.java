package com.garletra.uaf.ver0100.types;

/**
 * UAF client error codes; code() is the short value the FIDO UAF client API returns as errorCode.
 */
public class UafError {

    public enum Error {
        NO_ERROR(0x00), WAIT_USER_ACTION(0x01), INSECURE_TRANSPORT(0x02), USER_CANCELLED(0x03),
        UNSUPPORTED_VERSION(0x04), NO_SUITABLE_AUTHENTICATOR(0x05), PROTOCOL_ERROR(0x06),
        UNTRUSTED_FACET_ID(0x07), UNKNOWN(0xFF);

        private final short code;

        Error(int code) {
            this.code = (short) code;
        }

        public short code() {
            return code;
        }
    }
}
