/*
 * Parses and rebuilds a layout of a 32-byte appIdHash, one flags byte, a 4-byte counter, an
 * optional EncryptedBlob and an optional trailing signature. Flag bit 0x40 marks a blob after the
 * 37-byte header, and bit 0x80 marks signature bytes after that. parse finds where the signature
 * starts by re-encoding the parsed blob. toBytes concatenates the parts in the same order.
 */
package app.attest;

import app.util.ByteUtils;
import java.nio.ByteBuffer;
import java.util.Arrays;
import co.nstant.in.cbor.CborException;

public class SignatureData {
  public final byte[] appIdHash;
  public final byte flags;
  public final int counter;
  public final byte[] signature;
  public final EncryptedBlob extensions;

  public SignatureData(byte[] appIdHash, byte flags, int counter, EncryptedBlob extensions,
      byte[] signature) {
    this.appIdHash = appIdHash;
    this.flags = flags;
    this.counter = counter;
    this.extensions = extensions;
    this.signature = signature;
  }

  public static SignatureData parse(byte[] data) throws CborException {
    // 37 is 32 hash bytes, 1 flags byte and 4 counter bytes, so shorter input is rejected.
    if (data.length < 37) {
      throw new CborException("Invalid input");
    }

    byte[] appIdHash = new byte[32];
    System.arraycopy(data, 0, appIdHash, 0, 32);

    byte flags = data[32];

    // ByteUtils.toInt combines the four counter bytes. toBytes writes the counter back big-endian
    // through ByteBuffer.putInt.
    int counter =
        ByteUtils.toInt(new byte[]{data[33], data[34], data[35], data[36]});

    EncryptedBlob extensions = null;
    if ((flags & 0x40) != 0) {
      // All bytes after the header are handed to EncryptedBlob.parse, including any signature
      // bytes.
      byte[] extensionsData = new byte[data.length - 37];
      System.arraycopy(data, 37, extensionsData, 0, data.length - 37);
      try {
        extensions = EncryptedBlob.parse(extensionsData);
      } catch (CborException e) {
        throw new CborException("Error decoding");
      }
    }

    // The trailing data starts after the fixed header and the optional block flagged by 0x40
    byte[] signature = null;
    if ((flags & 0x80) != 0) {
      try {
        // The offset is 37 plus the length of the blob as re-encoded by toBytes. For example, a
        // 20-byte blob puts the signature at offset 57, and with no blob it starts at 37. No bytes
        // past the offset leaves signature null.
        int signatureOffset = 37 + (extensions != null ? extensions.toBytes().length : 0);
        if (data.length > signatureOffset) {
          signature = new byte[data.length - signatureOffset];
          System.arraycopy(data, signatureOffset, signature, 0, data.length - signatureOffset);
        }
      } catch (CborException e) {
        throw new CborException("Error decoding authenticator extensions");
      }
    }

    return new SignatureData(appIdHash, flags, counter, extensions, signature);
  }

  public byte[] toBytes() throws CborException {
    byte[] message;
    byte[] byteFlags = new byte[]{flags};
    byte[] countbytes = ByteBuffer.allocate(4).putInt(counter).array();
    // toBytes does not consult flags. A part is written only when its field is non-null.
    if (extensions != null) {
      byte[] enoutput = extensions.toBytes();
      message = ByteUtils.concat(appIdHash, byteFlags, countbytes, enoutput);
    }
    else{
      message = ByteUtils.concat(appIdHash, byteFlags, countbytes);
    }

    if (signature != null) {
      message =  ByteUtils.concat(message, signature);
    }

    return message;
  }

  public EncryptedBlob getCredentialData() {
    return extensions;
  }

  public EncryptedBlob getExtensions() {
    return extensions;
  }

  /**
   * Compares flags, appIdHash, counter and extensions, but not signature. A null extensions on
   * only one side throws NullPointerException, which is caught and yields false.
   */
  @Override
  public boolean equals(Object other) {
    try {
      if (other instanceof SignatureData) {
        SignatureData that = (SignatureData) other;
        return this.flags == that.flags
            && Arrays.equals(that.appIdHash, appIdHash)
            && Integer.compareUnsigned(this.counter, that.counter) == 0
            && ((this.extensions == null && that.extensions == null)
            || (this.extensions.equals(that.extensions)));
      }
    } catch (NullPointerException e) {
      // fall through
    }
    return false;
  }
}
