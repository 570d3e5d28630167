/*
 * Decodes the encoded string into bytes and cuts them into 2048-byte chunks, with the last chunk
 * holding the remainder. Each Chunk serializes to a CBOR map holding the enclosing value's title,
 * its own data, how many chunks follow it and a first-chunk flag.
 */
package app.attest;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

import app.util.ByteUtils;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;

/**
 * A value that is split into chunks of at most 2048 bytes, each serialized on its own.
 */
public class ChunkedValue extends CborConverter
{
  public String title;
  public String encoded;

  @Override
  public void parse(byte[] cbor) { /* Not implemented */ }

  @Override
  public byte[] toBytes() { return null; /* Not implemented */ }

  public Chunk[] split()
  {
    // A null or empty encoded string gives null, not an empty array.
    if(TextUtils.isEmpty(encoded)) return null;

    byte[] bytes = ByteUtils.decode(encoded);

    // chunks is the index of the last chunk. For example, 5000 bytes give 2, which makes chunks of
    // 2048, 2048 and 904 bytes. 4096 bytes give 2 - 1 = 1, so an exact multiple gets no empty
    // trailing chunk.
    int chunks = bytes.length / 2048 - (bytes.length % 2048 == 0? 1 : 0);
    Chunk[] list = new Chunk[chunks + 1];

    for(int i = 0; i <= chunks; i++)
    {
      // 2 << 10 is 2048. Only the last chunk takes the remainder, and only when the length isn't a
      // multiple of 2048.
      int length = ((i == chunks) && (bytes.length % 2048 != 0))? bytes.length % 2048 : 2 << 10;
      byte[] dup = new byte[length]; System.arraycopy(bytes, i * 2048, dup, 0, dup.length);
      Chunk chunk = new Chunk();
      chunk.data = dup;
      // Counts down to 0 on the last chunk.
      chunk.chunksLeft = chunks - i;
      chunk.first = i == 0? 1 : 0;
      list[i] = chunk;
    }

    return list;
  }

  /**
   * A non-static inner class, so toBytes reads title from the enclosing ChunkedValue.
   */
  public class Chunk extends CborConverter
  {
    public byte[] data;
    public Integer chunksLeft;
    public Integer first;

    @Override
    public void parse(byte[] cbor) { /* Not implemented */ }

    @Override
    public byte[] toBytes()
      throws CborException
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Map root = new Map();
      if(title != null) root.put(new UnsignedInteger(1), new ByteString(ByteUtils.stringToBytes(title))); // Put the title first
      if(data      != null) root.put(new UnsignedInteger(5), new ByteString(data));            // Chunk data
      if(chunksLeft!= null) root.put(new UnsignedInteger(6), new UnsignedInteger(chunksLeft));      // Chunks left
      if(first     != null) root.put(new UnsignedInteger(7), new UnsignedInteger(first));           // First one?
      new CborEncoder(out).encode(root);
      return out.toByteArray();
    }
  }
}
