package app.attest;

import app.util.ByteUtils;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import y1.d_2;
import y1.f_2;
import y1.k_2;
import y1.u_2;
import y1.v_2;

public class AttestationObject {

  public String fmt;
  public Map<String, Object> extras;
  public SignatureData authData;
  public AttestationStatement attStmt;

  /**
   * Reads integer keys 1 fmt, 2 authData, 3 attStmt and 6 extras. Input that is not exactly one
   * CBOR map yields an empty object.
   */
  public static AttestationObject fromCbor(byte[] data)
      throws u1.d_2 {
    AttestationObject ao = new AttestationObject();
    List<f_2> list = u1.b_2.b(data);

    if (list.size() != 1 || !(list.get(0) instanceof k_2)) {
      return ao;
    }
    k_2 map = (k_2) list.get(0);
    f_2 attStmtData = null;
    for (f_2 key : map.j()) {
      if (key instanceof v_2) {
        switch (((v_2) key).g().intValue()) {
          case 1:
            ao.fmt = ((u_2) map.i(key)).i();
            break;
          case 2:
            ao.authData = SignatureData.parse(((d_2) map.i(key)).i());
            break;
          case 3:
            attStmtData = map.i(key);
            break;
          case 6:
            ao.extras = new HashMap<>();
            k_2 extras = (k_2) map.i(key);
            for (f_2 ekey : extras.j()) {
              // Only "dpkSig" is kept, stored under "devicePubKey" in encoded form. Other extras
              // are dropped.
              if (ekey instanceof u_2
                  && "dpkSig".equals(((u_2) ekey).i())) {
                byte[] value = ((d_2) extras.i(ekey)).i();
                ao.extras.put("devicePubKey", ByteUtils.encodeBytes(value));
              }
            }
            break;
        }
      }
    }

    // The statement is parsed after the loop because it depends on fmt
    if (attStmtData != null) {
      ao.attStmt = AttestationStatement.create(ao.fmt, attStmtData);
    }

    return ao;
  }

  /**
   * Writes text keys and omits extras. Its output therefore does not parse back through fromCbor,
   * which reads integer keys. fmt, authData and attStmt must be non-null.
   */
  public byte[] toCbor() throws u1.d_2 {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    k_2 map = new k_2();
    map.k(new u_2("fmt"), new u_2(fmt));
    map.k(new u_2("authData"), new d_2(authData.toBytes()));
    map.k(new u_2("attStmt"), attStmt.toCbor());

    u1.c_2 encoder = new u1.c_2(baos);
    encoder.b(map);
    return baos.toByteArray();
  }

}
