/*
 * Reads and writes a one-entry CBOR map whose key 1 holds a byte string, mapping it onto the
 * inherited status and the payload. A one-byte value sets only the status, while a longer value
 * sets the status to 0 and keeps the whole value as the payload. toCbor writes the payload without
 * its leading byte when it is longer than one byte.
 */
package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.List;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;

public class PinUvAuthResponse extends MessageBase {

  public byte[] payload;

  /**
   * Null input, or input that is not exactly one map, leaves status and payload unchanged.
   */
  public void parseCbor(byte[] data) throws CborException {
    if (data == null) {
      return;
    }
    List<DataItem> list = CborConverter.decode(data);

    if (list.size() != 1 || !(list.get(0) instanceof Map)) {
      return;
    }
    Map map = (Map) list.get(0);
    for (DataItem key : map.getKeys()) {
      if (key instanceof UnsignedInteger && ((UnsignedInteger) key).getValue().intValue() == 1) {
        byte[] byteVal = ((ByteString) map.get(key)).getBytes();
        // Empty byte strings are skipped and leave the fields unchanged.
        if (byteVal == null || byteVal.length <= 0) {
          continue;
        }
        // A single byte carries only the type
        if (byteVal.length == 1) {
          // The payload is left as it was.
          this.status = byteVal[0];
          continue;
        }
        // A longer value becomes the whole payload, including its first byte, and resets the
        // status to 0.
        this.status = 0;
        this.payload = byteVal;
      }
    }
  }

  public byte[] toCbor() throws CborException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    Map map = new Map();
    // A null or one-byte payload is written as it is.
    if (this.payload == null || this.payload.length <= 1) {
      map.put(new UnsignedInteger(1L), new ByteString(this.payload));
    } else {
      // Skip the leading byte of the payload
      byte[] content = new byte[this.payload.length - 1];
      System.arraycopy(this.payload, 1, content, 0, content.length);
      map.put(new UnsignedInteger(1L), new ByteString(content));
    }

    CborEncoder encoder = new CborEncoder(baos);
    encoder.encode(map);
    return baos.toByteArray();
  }
}
