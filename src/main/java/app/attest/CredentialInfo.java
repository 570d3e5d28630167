package app.attest;

import app.util.ByteUtils;
import y1.d_2;
import y1.f_2;
import y1.k_2;
import y1.u_2;
import y1.v_2;

public class CredentialInfo {

  public byte[] rpId;
  public int timeStamp;
  public byte[] credential;
  public byte[] displayName;
  public byte[] userId;
  public byte[] uvsChange;
  public byte[] sysId;

  /**
   * Only text-string keys are read, and unknown names are skipped. A value of the wrong CBOR type
   * throws ClassCastException.
   */
  public static CredentialInfo fromCbor(k_2 map) {
    CredentialInfo info = new CredentialInfo();
    for (f_2 key : map.j()) {
      if (key instanceof u_2) {
        String name = ((u_2) key).i();
        if ("timeStamp".equals(name)) {
          info.timeStamp = ((v_2) map.i(key)).g().intValue();
          continue;
        }
        // The wire names "rpID" and "isUvsChange" differ from the field names. They must stay in
        // step with toCbor.
        if ("rpID".equals(name)) {
          info.rpId = ((d_2) map.i(key)).i();
          continue;
        }
        if ("credential".equals(name)) {
          info.credential = ((d_2) map.i(key)).i();
          continue;
        }
        if ("displayName".equals(name)) {
          info.displayName = ((d_2) map.i(key)).i();
          continue;
        }
        if ("userId".equals(name)) {
          info.userId = ((d_2) map.i(key)).i();
          continue;
        }
        if ("isUvsChange".equals(name)) {
          info.uvsChange = ((d_2) map.i(key)).i();
          continue;
        }
        if ("sysId".equals(name)) {
          info.sysId = ((d_2) map.i(key)).i();
        }
      }
    }
    return info;
  }

  public f_2 toCbor() {
    k_2 map = new k_2();
    // A timeStamp of zero or below is not written, so it reads back as 0.
    if (timeStamp > 0) {
      map.k(new u_2("timeStamp"), new v_2(timeStamp));
    }
    if (rpId != null) {
      map.k(new u_2("rpID"), new d_2(rpId));
    }
    if (credential != null) {
      map.k(new u_2("credential"), new d_2(credential));
    }
    if (displayName != null) {
      map.k(new u_2("displayName"), new d_2(displayName));
    }
    if (userId != null) {
      map.k(new u_2("userId"), new d_2(userId));
    }
    if (uvsChange != null) {
      map.k(new u_2("isUvsChange"), new d_2(uvsChange));
    }
    if (sysId != null) {
      map.k(new u_2("sysId"), new d_2(sysId));
    }

    return map;
  }

  public String getDisplayNameEncoded() {
    return ByteUtils.bytesToString(displayName);
  }
}
