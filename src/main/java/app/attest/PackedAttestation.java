/*
 * Holds the algorithm, signature and certificate chain of a packed attestation statement. fromCbor
 * reads them from a CBOR map with the text keys "alg", "sig" and "x5c", which may be wrapped in a
 * byte string, and toCbor writes the same keys back. fromCbor returns null unless all three keys
 * are present.
 */
package app.attest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import webauthn2.CoseAlgorithm;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.CborDecoder;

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
   * Returns null when wrapped bytes fail to decode or when any of the three keys is missing.
   */
  public static PackedAttestation fromCbor(DataItem dataItem) {
    // The statement may arrive wrapped in a CBOR byte string
    if (dataItem instanceof ByteString) {
      byte[] value = ((ByteString) dataItem).getBytes();
      List<DataItem> resultList = null;
      try {
        resultList = CborDecoder.decode(value);
      } catch (Exception e) {
        return null;
      }
      // Only the first decoded item is used; bytes that decode to an empty list make get(0) throw
      // IndexOutOfBoundsException.
      dataItem = resultList.get(0);
    }

    // A non-map item throws ClassCastException here.
    Map map = (Map) dataItem;
    CoseAlgorithm alg = null;
    byte[] sig = null;
    List<byte[]> certs = null;
    for (DataItem key : map.getKeys()) {
      if (key instanceof UnicodeString) {

        if (((UnicodeString) key).getString().equals("x5c")) {
          certs = new ArrayList<>();
          Array array = (Array) map.get(key);
          List<DataItem> certList = array.getDataItems();
          for (int i = 0; i < certList.size(); i++) {
            certs.add(((ByteString) certList.get(i)).getBytes());
          }
        } else {
          if (((UnicodeString) key).getString().equals("sig")) {
            sig = ((ByteString) map.get(key)).getBytes();
          } else {
            if (((UnicodeString) key).getString().equals("alg")) {
              // The numeric form goes through BigDecimal and intValueExact, which throws
              // ArithmeticException outside the int range; -7 becomes -7 and is looked up with
              // fromValue. A text value is looked up by name, and any other type leaves alg null.
              if (map.get(key) instanceof NegativeInteger) {
                alg = CoseAlgorithm.fromValue(
                    new BigDecimal(((NegativeInteger) map.get(key)).getValue()).intValueExact());
              } else {
                if (map.get(key) instanceof UnicodeString) {
                  alg = CoseAlgorithm.fromName(((UnicodeString) map.get(key)).getString());
                }
              }
            }
          }
        }
      }
      // Checked after each key, so parsing stops as soon as all three are set and later keys are
      // not read.
      if (alg != null && sig != null && certs != null) {
        return new PackedAttestation(alg, sig, certs);
      }
    }

    return null;
  }

  @Override
  public DataItem toCbor() {
    Map map = new Map();
    // With null certificates no "x5c" key is written, so fromCbor returns null for the result.
    if (certificates != null) {
      Array array = new Array();
      for (byte[] cert : certificates) {
        array.add(new ByteString(cert));
      }
      map.put(new UnicodeString("x5c"), array);
    }
    map.put(new UnicodeString("sig"), new ByteString(signature));
    // The algorithm is always written as a NegativeInteger of its value, never by name.
    map.put(new UnicodeString("alg"), new NegativeInteger(algorithm.getValue()));
    return map;
  }

}
