/*
 * Frames a DeviceRecord behind a one-byte status. parse reads byte 0 and hands the rest to
 * DeviceRecord.parse. toBytes writes the status, then body.serialize() when there is a body to
 * send.
 */
package app.attest;

import java.nio.ByteBuffer;
import co.nstant.in.cbor.CborException;

public class WrappedMessage extends MessageBase {

  public DeviceRecord body;



  public void parse(byte[] decode) throws CborException {
    if (decode != null) {
        int decLen = decode.length;
      if (decLen > 0) {

        status = decode[0];
      }
      if (decLen > 1) {
        body = new DeviceRecord();
        byte[] cborbyte = new byte[decLen - 1];
        System.arraycopy(decode, 1, cborbyte, 0, decLen - 1);
        // Unlike AttestationMessage, a CborException from DeviceRecord.parse propagates to the
        // caller.
        body = DeviceRecord.parse(cborbyte);
      }
    }
  }

    public byte[] toBytes() throws CborException {
        // A body goes out only with status 0x00 and a non-null body. Otherwise only the status
        // byte is written.
        if(this.status == (byte) 0x00 && this.body != null){
            byte[] serializedDevices = body.serialize();
            ByteBuffer wrbuffer = ByteBuffer.allocate(serializedDevices.length+1);
            wrbuffer.put(this.status);
            wrbuffer.put(serializedDevices);
            return wrbuffer.array();
        }
        ByteBuffer wbbuffer = ByteBuffer.allocate(1);
        wbbuffer.put(this.status);
        return wbbuffer.array();

    }


}
