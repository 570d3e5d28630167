/*
 * Attestation statement with no content: it encodes as an empty CBOR map and equals any other
 * NoneAttestation.
 */
package app.attest;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;

public class NoneAttestation extends AttestationStatement {

  @Override
  public DataItem toCbor() {
    return new Map();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof NoneAttestation;
  }

}
