/*
 * Frames an AuthenticatorInfo2 behind a one-byte status. parse takes byte 0 as the inherited
 * status and decodes the remaining bytes as CBOR into attestation. toBytes rebuilds the same
 * layout.
 */
package app.attest;

import java.nio.ByteBuffer;
import co.nstant.in.cbor.CborException;

public class AttestationMessage extends MessageBase {

  public AuthenticatorInfo2 attestation;


  public void parse(byte[] decode){
    if(decode!=null){
      int querylen = decode.length;
      if(querylen > 0){
        status = decode[0];
      }
      if(querylen > 1){
        attestation = new AuthenticatorInfo2();
        byte[] cborbyte = new byte[querylen-1];
        System.arraycopy(decode,1,cborbyte,0,querylen-1);

        // A decoding failure is printed and leaves attestation null rather than propagating to the
        // caller.
        try {
          attestation = AuthenticatorInfo2.fromCbor(cborbyte);
        } catch (CborException e) {
          e.printStackTrace();
          attestation = null;
        }


      }
    }
  }


  public byte[] toBytes() throws CborException {
    // Only status 0x00 carries a body, and attestation must be non-null in that case. Any other
    // status encodes as that single byte.
    if(this.status == (byte) 0x00){
      byte[] serializedDevices = attestation.toCbor();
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
