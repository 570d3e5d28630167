/*
 * Holds a U2F attestation statement as a version string and raw response bytes. fromCbor reads
 * them from a CBOR map with the text keys "ver" and "response" and rejects a map missing either
 * one. toCbor writes the same two keys back, and equals compares the version by value and the
 * response by content.
 */
package app.attest;

import java.util.Arrays;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.CborException;

public class U2fAttestation extends AttestationStatement {

  public String version;
  public byte[] response;

  /**
   * The item must be a map, or the cast throws ClassCastException; keys other than "ver" and
   * "response" are ignored.
   */
  public static U2fAttestation fromCbor(DataItem dataItem) throws CborException {
    U2fAttestation attestation = new U2fAttestation();
    Map map = (Map) dataItem;
    for (DataItem key : map.getKeys()) {
      if (key instanceof UnicodeString) {

        if (((UnicodeString) key).getString().equals("ver")) {
          attestation.version = ((UnicodeString) map.get(key)).getString();
        } else {
          if (((UnicodeString) key).getString().equals("response")) {
            attestation.response = ((ByteString) map.get(key)).getBytes();
          }
        }
      }
    }
    // Both keys are required; a missing one throws CborException.
    if (attestation.response == null || attestation.version == null) {
      throw new CborException("Invalid JWT Cbor");
    }
    return attestation;
  }

  @Override
  public DataItem toCbor() {
    Map map = new Map();
    map.put(new UnicodeString("ver"), new UnicodeString(version));
    map.put(new UnicodeString("response"), new ByteString(response));
    return map;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof U2fAttestation)) {
      return false;
    }
    U2fAttestation other = (U2fAttestation) obj;
    // Reference equality comes first, so two null versions are equal; Arrays.equals also treats
    // two null responses as equal.
    return (version == other.version
        || (version != null && other.version != null && version.equals(other.version)))
        && Arrays.equals(response, other.response);
  }
}
