package nfc;

import android.nfc.tech.IsoDep;

import app.attest.ByteArrays;
import app.attest.CborConverter;
import app.transport.BaseTransport;
import app.util.ByteUtils;
import app.util.Logger2;

import co.nstant.in.cbor.CborException;

import fido2.WebAuthnException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import webauthn2.Transport;

/**
 * Transport to a security key over ISO-DEP: prepare selects the FIDO applet, a CTAP2 command goes
 * in NFCCTAP_MSG (80 10 00 00) and a U2F message (command 0) as the APDU it already is. Long
 * commands are sent as a chain of short APDUs, long answers are collected with GET RESPONSE while
 * the key reports 61xx.
 */
public class NfcTransport extends BaseTransport<Object> {
    private static final String TAG = "NfcTransport";
    private static final byte[] SELECT_FIDO = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08,
            (byte) 0xA0, 0x00, 0x00, 0x06, 0x47, 0x2F, 0x00, 0x01, 0x00};

    public final IsoDep isoDep;

    public NfcTransport(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @Override
    public void prepare() throws WebAuthnException {
        statistic("nfc", mCredentialRequest.getRequestJson());
        try {
            if (!isoDep.isConnected()) {
                isoDep.connect();
            }
            isoDep.setTimeout(5000);
            byte[] response = transceive(SELECT_FIDO);
            if (status(response) != 0x9000) {
                Logger2.error(TAG, "select failed:" + ByteUtils.toHexString(response));
                throw new IOException("select failed");
            }
            Logger2.info(TAG, "selected " + new String(response, 0, response.length - 2));
        } catch (IOException e) {
            Logger2.error(TAG, "prepare failed", e);
            throw new WebAuthnException((byte) 11);
        }
    }

    /**
     * CTAP2 answers are the status byte and CBOR without the status word; a key that knows no
     * CTAP2 (6D00) answers with CTAP1_ERR_INVALID_COMMAND. U2F answers keep their status word.
     */
    @Override
    public byte[] exec(byte command, CborConverter cborConverter) throws WebAuthnException, CborException {
        byte[] cbor = cborConverter == null ? null : cborConverter.toBytes();
        try {
            byte[] message = ByteArrays.prefixOne(command, cbor);
            if (command == 0) {
                return transceive(message);
            }
            byte[] response = null;
            // Every block but the last sets the chaining bit (0x10) of the class byte.
            for (int offset = 0; offset < message.length || response == null; ) {
                int n = Math.min(255, message.length - offset);
                boolean last = offset + n >= message.length;
                byte[] apdu = new byte[5 + n + (last ? 1 : 0)];
                apdu[0] = (byte) (last ? 0x80 : 0x90);
                apdu[1] = 0x10;
                apdu[4] = (byte) n;
                System.arraycopy(message, offset, apdu, 5, n);
                response = transceive(apdu);
                offset += n;
                if (!last && status(response) != 0x9000) {
                    break;
                }
            }
            int status = status(response);
            if (status == 0x6D00) {
                return new byte[]{0x01};
            }
            if (status != 0x9000) {
                Logger2.error(TAG, "exec status:" + Integer.toHexString(status));
                throw new IOException("status " + Integer.toHexString(status));
            }
            return Arrays.copyOf(response, response.length - 2);
        } catch (IOException e) {
            Logger2.error(TAG, "exec failed", e);
            throw new WebAuthnException((byte) 11);
        }
    }

    /** Sends one APDU and follows 61xx with GET RESPONSE, returning all data and the last status word. */
    public byte[] transceive(byte[] apdu) throws IOException {
        Logger2.debug(TAG, "transceive:" + ByteUtils.toHexString(apdu));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] response = isoDep.transceive(apdu);
        while (response != null && response.length >= 2 && response[response.length - 2] == 0x61) {
            data.write(response, 0, response.length - 2);
            response = isoDep.transceive(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, response[response.length - 1]});
        }
        if (response == null || response.length < 2) {
            throw new IOException("short response");
        }
        data.write(response, 0, response.length);
        Logger2.debug(TAG, "receive:" + ByteUtils.toHexString(data.toByteArray()));
        return data.toByteArray();
    }

    private static int status(byte[] response) {
        return ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
    }

    @Override
    public Transport[] getTransports() {
        List<Transport> list = getAuthenticatorTransport();
        // Falls back to NFC when the authenticator reports no transports.
        if (list == null || list.isEmpty()) {
            return new Transport[]{Transport.NFC};
        }
        return list.toArray(new Transport[list.size()]);
    }

    public void stop() {
        Logger2.info(TAG, "stop()");
        try {
            isoDep.close();
        } catch (IOException e) {
            Logger2.warn(TAG, "close failed", e);
        }
    }
}
