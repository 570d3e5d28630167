package app.attest;

import java.io.ByteArrayOutputStream;

import y1.d_2;
import y1.k_2;
import y1.u_2;
import y1.v_2;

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
    throws u1.d_2
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    k_2 root = new k_2();
    // With no data, an empty map is written. The name is written only together with the data.
    if(data != null)
    {
      root.k(new v_2(1), new u_2(name));
      root.k(new v_2(8), new d_2(data));
    }

    new u1.c_2(out).b(root);

    return out.toByteArray();
  }
}
