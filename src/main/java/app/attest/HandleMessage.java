/*
 * Builds a frame of MAGIC, the type byte, a zero byte, a 3-byte length and a body. parse ignores
 * its input.
 */
package app.attest;

import app.util.ByteUtils;

public class HandleMessage extends CborConverter{
    public static final byte[] MAGIC = new byte[]{0x02};
    public byte[] payload;
    public byte type;
    public byte[] nonce;
    public byte[] challenge;

    @Override
    public void parse(byte[] data){

    }

    @Override
    public byte[] toBytes() {
        // nonce, challenge, then the payload prefixed by its one-byte length
        byte[] response = ByteUtils.concat(nonce,challenge,new byte[]{(byte)(payload.length & 0xFF)},payload);

        byte[] messageLenByte;
        if (response.length == 0) {
            messageLenByte = new byte[0];
        } else {
            // The length is written as 0x00 followed by two big-endian bytes. The body always
            // holds at least the payload length byte, so this branch is the one taken, and payload
            // must be non-null.
            messageLenByte = new byte[]{(byte) 0x00, (byte) ((response.length >> 8) & 0xFF), (byte) (response.length & 0xFF)};
        }
        return ByteUtils.concat(MAGIC, new byte[]{type, (byte) 0x00}, messageLenByte, response);
    }
}
