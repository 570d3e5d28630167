/*
 * Builds a frame of HEADER, a length field and a body of appId followed by challenge. parse
 * ignores its input.
 */
package app.attest;

import app.util.ByteUtils;

public class DeviceInfoMessage extends CborConverter{
  public static final byte[] HEADER = new byte[]{0x01, 0x00, 0x00};
  public byte[] appId;
  public byte[] challenge;



  @Override
  public void parse(byte[] data){

  }

  @Override
  public byte[] toBytes() {
      byte[] response = ByteUtils.concat(
                    appId,
                    challenge);

    byte[] messageLenByte;
    if (response.length == 0) {
      messageLenByte = new byte[0];
    } else {
        // The top byte is fixed at 0 and the body length follows as two big-endian bytes. For
        // example, 300 body bytes give 00 01 2C.
        messageLenByte = new byte[]{(byte)0x00 ,(byte) ((response.length >> 8) & 0xFF), (byte) (response.length & 0xFF)};
    }
    return ByteUtils.concat(HEADER, messageLenByte, response);
  }
}
