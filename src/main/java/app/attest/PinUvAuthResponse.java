package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.List;
import y1.d_2;
import y1.f_2;
import y1.k_2;
import y1.v_2;

public class PinUvAuthResponse extends MessageBase {

  public byte[] payload;

  /**
   * Reads only integer key 1. Null input, or input that is not exactly one CBOR map, leaves the
   * object unchanged.
   */
  public void parseCbor(byte[] data) throws u1.d_2 {
    if (data == null) {
      return;
    }
    List<f_2> list = u1.b_2.b(data);

    if (list.size() != 1 || !(list.get(0) instanceof k_2)) {
      return;
    }
    k_2 map = (k_2) list.get(0);
    for (f_2 key : map.j()) {
      if (key instanceof v_2 && ((v_2) key).g().intValue() == 1) {
        byte[] byteVal = ((d_2) map.i(key)).i();
        if (byteVal == null || byteVal.length <= 0) {
          continue;
        }
        // A single byte carries only the type
        if (byteVal.length == 1) {
          this.status = byteVal[0];
          continue;
        }
        // For longer values the whole array, including its first byte, becomes the payload.
        this.status = 0;
        this.payload = byteVal;
      }
    }
  }

  /**
   * The type field is not written.
   */
  public byte[] toCbor() throws u1.d_2 {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    k_2 map = new k_2();
    if (this.payload == null || this.payload.length <= 1) {
      map.k(new v_2(1L), new d_2(this.payload));
    } else {
      // Skip the leading byte of the payload
      byte[] content = new byte[this.payload.length - 1];
      System.arraycopy(this.payload, 1, content, 0, content.length);
      map.k(new v_2(1L), new d_2(content));
    }

    u1.c_2 encoder = new u1.c_2(baos);
    encoder.b(map);
    return baos.toByteArray();
  }
}
