/*
 * Holds a salt, a credential id and a COSE key, and converts them to and from one flat byte array.
 * parse splits the array by the fixed salt size and the length prefix, and toBytes concatenates
 * the same parts in the same order, so the two mirror each other when the salt is 16 bytes.
 */
package app.attest;

import app.util.ByteUtils;
import java.nio.ByteBuffer;
import java.util.Arrays;
import webauthn2.CoseKey;
import webauthn2.CoseKey2;
import co.nstant.in.cbor.CborException;

public class EncryptedBlob {

  public byte[] salt;
  public byte[] credentialId;
  public CoseKey key;

  /**
   * parse relies on this 16-byte salt array as the copy target; the id and key are replaced during
   * parsing.
   */
  public EncryptedBlob() {
    salt = new byte[16];
    credentialId = new byte[0];
    key = new CoseKey2();
  }

  public EncryptedBlob(byte[] salt, byte[] credentialId, CoseKey key) {
    this.salt = salt;
    this.credentialId = credentialId;
    this.key = key;
  }

  // Layout: 16-byte salt, 2-byte big-endian data length, data, encoded COSE key
  public static EncryptedBlob parse(byte[] bytes) throws CborException {
    EncryptedBlob blob = new EncryptedBlob();
    // 18 bytes is the minimum: 16 for the salt plus 2 for the length.
    if (bytes.length < 18) {
      throw new CborException("Invalid input");
    }

    System.arraycopy(bytes, 0, blob.salt, 0, 16);
    // The length is read unsigned from two bytes, so it ranges from 0 to 65535; bytes 0x01 0x02
    // give 258.
    int size = ((bytes[16] & 0xff) << 8) + (bytes[17] & 0xff);
    // Rejects a length running past the end; everything after the id becomes the key bytes, which
    // may be empty.
    if (size > bytes.length - 18) {
      throw new CborException("Invalid input");
    }
    blob.credentialId = new byte[size];
    System.arraycopy(bytes, 18, blob.credentialId, 0, blob.credentialId.length);

    byte[] keyBytes = new byte[bytes.length - 18 - size];
    System.arraycopy(bytes, 18 + size, keyBytes, 0, keyBytes.length);
    blob.key = CoseKey.fromBytes(keyBytes);

    return blob;
  }

  public byte[] toBytes() throws CborException {
    // The length prefix is cast to short, so ids up to 65535 bytes round-trip and a 65536-byte id
    // is written with length 0. parse always takes 16 salt bytes, so only a 16-byte salt reads
    // back intact.
    return ByteUtils.concat(salt, ByteBuffer.allocate(2).putShort((short) credentialId.length).array(),
        credentialId, key.toBytes());
  }

  @Override
  public boolean equals(Object obj) {
    try {
      if (obj instanceof EncryptedBlob) {
        EncryptedBlob another = (EncryptedBlob) obj;
        if (!Arrays.equals(another.salt, salt)
            || !Arrays.equals(credentialId, another.credentialId)) {
          return false;
        }

        // A null key here with a non-null other key throws NullPointerException, which the catch
        // turns into false.
        return (key == null && another.key == null) || key.equals(another.key);
      }
      return false;
    } catch (NullPointerException e) {
      return false;
    }
  }

}
