/*
 * Serializes name and data as a CBOR map under integer keys 1 and 8; parse does nothing.
 */
package app.attest;

import java.io.ByteArrayOutputStream;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;

/**
 * A named byte payload, serialized to CBOR only when data is present.
 */
public class NamedPayload extends CborConverter
{
  public String name;
  public byte[] data;

  @Override
  public void parse(byte[] cbor) { /* Not implemented */ }

  @Override
  public byte[] toBytes()
    throws CborException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    Map root = new Map();
    // Without data the map stays empty and name is dropped too, yet it still encodes as an empty
    // CBOR map.
    if(data != null)
    {
      root.put(new UnsignedInteger(1), new UnicodeString(name));
      root.put(new UnsignedInteger(8), new ByteString(data));
    }

    new CborEncoder(out).encode(root);

    return out.toByteArray();
  }
}
