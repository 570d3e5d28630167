/*
 * Splits a response into a two-byte status, read with ByteUtils.readShort from the last two bytes,
 * and a body before it. The body holds a presence byte, a 4-byte counter, and the remaining bytes
 * as the signature.
 */
package app.attest;

import app.util.ByteUtils;
import app.util.Logger2;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AuthResponse extends ResponseBase {
    public byte userPresence;
    public int counter;
    public byte[] signature;

    public void parse(byte[] decode) {
        // Null or shorter-than-two input sets status to 0x6a80 and leaves the other fields unset.
        if (decode == null) {
            status = (short) 0x6a80;
            return ;
        }
        int length = decode.length;
        if (length < 2) {
            status = (short) 0x6a80;
            return;
        }
        status = ByteUtils.readShort(decode, length - 2);

        // For any status other than 0x9000, only the status is kept and the body is not read.
        if (status != ( short ) 0x9000) {
            Logger2.warn("U2FAuthResponse", "status is :" + String.format("%x", status));
            return ;
        }

        try {
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(decode, 0, length - 2));
            userPresence = inputStream.readByte();
            counter = inputStream.readInt();
            // Everything after the 5-byte header is the signature. For example, 77 input bytes
            // give a 75-byte body and a 70-byte signature.
            int sigSize = inputStream.available();
            signature = new byte[sigSize];
            inputStream.readFully(signature);
        } catch (IOException e) {
            Logger2.error("U2FAuthResponse", "ioexception", e);
        }
    }
}
