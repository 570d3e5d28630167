package app.attest;

import java.nio.ByteBuffer;

/**
 * Utility functions for byte arrays.
 */
public class ByteArrays
{
  /**
   * Adds two prefix bytes to the existing data.
   * @param p1 First byte to add.
   * @param p2 Second byte to add.
   * @param data Optional existing data.
   * @return Result array.
   */
  public static byte[] prefixTwo(byte p1, byte p2, byte[] data)
  {
    // Just the two bytes if there's no data
    if(data == null || data.length == 0)
    {
      return new byte[] { p1, p2 };
    }

    // Insert the bytes in the front
    ByteBuffer buffer = ByteBuffer.allocate(data.length + 2);
    // The buffer is sized exactly, so array() returns the whole result with no spare tail. For
    // example, 3 data bytes give 5.
    buffer.put(p1);
    buffer.put(p2);
    buffer.put(data);
    return buffer.array();
  }

  /**
   * Adds one prefix byte to the existing data.
   * @param p1 The byte to add.
   * @param data Optional existing data.
   * @return Result array.
   */
  public static byte[] prefixOne(byte p1, byte[] data)
  {
    // Just the one byte if there's no data
    if(data == null || data.length == 0)
    {
      return new byte[] { p1 };
    }

    // Insert the byte in the front
    ByteBuffer buffer = ByteBuffer.allocate(data.length + 1);
    // Same exact sizing: 3 data bytes give 4.
    buffer.put(p1);
    buffer.put(data);
    return buffer.array();
  }
}
