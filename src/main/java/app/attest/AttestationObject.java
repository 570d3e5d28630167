/*
 * Converts an attestation object between CBOR bytes and its fields. fromCbor decodes one top-level
 * map with integer keys 1, 2, 3 and 6 and delegates authData to SignatureData.parse and the
 * statement to AttestationStatement.create. toCbor builds a map with the text keys "fmt",
 * "authData" and "attStmt" and does not write extras.
 */
package app.attest;

import app.util.ByteUtils;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;

public class AttestationObject {

  public String fmt;
  public Map<String, Object> extras;
  public SignatureData authData;
  public AttestationStatement attStmt;

  /**
   * Returns an object with every field null when the data does not decode to exactly one map.
   * Non-integer keys and integer keys other than 1, 2, 3 and 6 are ignored, and a value of an
   * unexpected CBOR type throws ClassCastException.
   */
  public static AttestationObject fromCbor(byte[] data)
      throws CborException {
    AttestationObject ao = new AttestationObject();
    List<DataItem> list = CborConverter.decode(data);

    if (list.size() != 1 || !(list.get(0) instanceof co.nstant.in.cbor.model.Map)) {
      return ao;
    }
    co.nstant.in.cbor.model.Map map = (co.nstant.in.cbor.model.Map) list.get(0);
    DataItem attStmtData = null;
    for (DataItem key : map.getKeys()) {
      if (key instanceof UnsignedInteger) {
        switch (((UnsignedInteger) key).getValue().intValue()) {
          case 1:
            ao.fmt = ((UnicodeString) map.get(key)).getString();
            break;
          case 2:
            ao.authData = SignatureData.parse(((ByteString) map.get(key)).getBytes());
            break;
          case 3:
            attStmtData = map.get(key);
            break;
          case 6:
            // Key 6 starts a fresh extras map; only its "dpkSig" entry is copied, encoded with
            // ByteUtils.encodeBytes and stored under "devicePubKey".
            ao.extras = new HashMap<>();
            co.nstant.in.cbor.model.Map extras = (co.nstant.in.cbor.model.Map) map.get(key);
            for (DataItem ekey : extras.getKeys()) {
              if (ekey instanceof UnicodeString
                  && "dpkSig".equals(((UnicodeString) ekey).getString())) {
                byte[] value = ((ByteString) extras.get(ekey)).getBytes();
                ao.extras.put("devicePubKey", ByteUtils.encodeBytes(value));
              }
            }
            break;
        }
      }
    }

    // The statement is parsed after the loop because it depends on fmt
    if (attStmtData != null) {
      // If key 1 was absent, fmt is still null when passed here.
      ao.attStmt = AttestationStatement.create(ao.fmt, attStmtData);
    }

    return ao;
  }

  /**
   * authData and attStmt must be non-null, or the calls on them throw NullPointerException.
   */
  public byte[] toCbor() throws CborException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    co.nstant.in.cbor.model.Map map = new co.nstant.in.cbor.model.Map();
    map.put(new UnicodeString("fmt"), new UnicodeString(fmt));
    map.put(new UnicodeString("authData"), new ByteString(authData.toBytes()));
    map.put(new UnicodeString("attStmt"), attStmt.toCbor());

    CborEncoder encoder = new CborEncoder(baos);
    encoder.encode(map);
    return baos.toByteArray();
  }

}
