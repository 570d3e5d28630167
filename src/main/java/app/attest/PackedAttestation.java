package app.attest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import webauthn2.CoseAlgorithm;
import y1.c_2;
import y1.d_2;
import y1.f_2;
import y1.k_2;
import y1.l_2;
import y1.u_2;

public class PackedAttestation extends AttestationStatement {

  public final CoseAlgorithm algorithm;
  public final byte[] signature;
  public final List<byte[]> certificates;

  public PackedAttestation(CoseAlgorithm algorithm, byte[] signature, List<byte[]> certificates) {
    this.algorithm = algorithm;
    this.signature = signature;
    this.certificates = certificates;
  }

  /**
   * Needs alg, sig and x5c all present, otherwise it returns null.
   */
  public static PackedAttestation fromCbor(f_2 dataItem) {
    // The statement may arrive wrapped in a CBOR byte string
    if (dataItem instanceof d_2) {
      byte[] value = ((d_2) dataItem).i();
      List<f_2> resultList = null;
      try {
        resultList = u1.b_2.b(value);
      } catch (Exception e) {
        return null;
      }
      dataItem = resultList.get(0);
    }

    k_2 map = (k_2) dataItem;
    CoseAlgorithm alg = null;
    byte[] sig = null;
    List<byte[]> certs = null;
    for (f_2 key : map.j()) {
      if (key instanceof u_2) {

        if (((u_2) key).i().equals("x5c")) {
          certs = new ArrayList<>();
          c_2 array = (c_2) map.i(key);
          List<f_2> certList = array.j();
          for (int i = 0; i < certList.size(); i++) {
            certs.add(((d_2) certList.get(i)).i());
          }
        } else {
          if (((u_2) key).i().equals("sig")) {
            sig = ((d_2) map.i(key)).i();
          } else {
            if (((u_2) key).i().equals("alg")) {
              if (map.i(key) instanceof l_2) {
                // alg may arrive as a COSE integer or as a name string. toCbor always writes the
                // integer. intValueExact throws if the number does not fit in an int.
                alg = CoseAlgorithm.fromValue(
                    new BigDecimal(((l_2) map.i(key)).g()).intValueExact());
              } else {
                if (map.i(key) instanceof u_2) {
                  alg = CoseAlgorithm.fromName(((u_2) map.i(key)).i());
                }
              }
            }
          }
        }
      }
      // Returns as soon as all three have been seen, so keys after that point are not read.
      if (alg != null && sig != null && certs != null) {
        return new PackedAttestation(alg, sig, certs);
      }
    }

    return null;
  }

  @Override
  public f_2 toCbor() {
    k_2 map = new k_2();
    // Without certificates, x5c is omitted. The result then has no x5c for fromCbor to find.
    if (certificates != null) {
      c_2 array = new c_2();
      for (byte[] cert : certificates) {
        array.i(new d_2(cert));
      }
      map.k(new u_2("x5c"), array);
    }
    map.k(new u_2("sig"), new d_2(signature));
    map.k(new u_2("alg"), new l_2(algorithm.getValue()));
    return map;
  }

}
