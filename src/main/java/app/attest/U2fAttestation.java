package app.attest;

import java.util.Arrays;
import y1.d_2;
import y1.f_2;
import y1.k_2;
import y1.u_2;

public class U2fAttestation extends AttestationStatement {

  public String version;
  public byte[] response;

  /**
   * Only "ver" and "response" are read. If either is missing, it throws.
   */
  public static U2fAttestation fromCbor(f_2 dataItem) throws u1.d_2 {
    U2fAttestation attestation = new U2fAttestation();
    k_2 map = (k_2) dataItem;
    for (f_2 key : map.j()) {
      if (key instanceof u_2) {

        if (((u_2) key).i().equals("ver")) {
          attestation.version = ((u_2) map.i(key)).i();
        } else {
          if (((u_2) key).i().equals("response")) {
            attestation.response = ((d_2) map.i(key)).i();
          }
        }
      }
    }
    if (attestation.response == null || attestation.version == null) {
      throw new u1.d_2("Invalid JWT Cbor");
    }
    return attestation;
  }

  @Override
  public f_2 toCbor() {
    k_2 map = new k_2();
    map.k(new u_2("ver"), new u_2(version));
    map.k(new u_2("response"), new d_2(response));
    return map;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof U2fAttestation)) {
      return false;
    }
    U2fAttestation other = (U2fAttestation) obj;
    // Versions compare null-safely. Responses compare by content.
    return (version == other.version
        || (version != null && other.version != null && version.equals(other.version)))
        && Arrays.equals(response, other.response);
  }
}
