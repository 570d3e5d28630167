package app.attest;

import y1.f_2;
import y1.k_2;

public class NoneAttestation extends AttestationStatement {

  @Override
  public f_2 toCbor() {
    // Always an empty map, so every NoneAttestation is equal to every other.
    return new k_2();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof NoneAttestation;
  }

}
