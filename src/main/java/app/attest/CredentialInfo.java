/*
 * Converts a stored credential record to and from a CBOR map with text keys. fromCbor takes an
 * already decoded map and fills the matching fields, and toCbor writes back only the fields that
 * are set. Two fields use key names that differ from the field names: rpId is stored under "rpID"
 * and uvsChange under "isUvsChange".
 */
package app.attest;

import app.util.ByteUtils;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

public class CredentialInfo {

  public byte[] rpId;
  public int timeStamp;
  public byte[] credential;
  public byte[] displayName;
  public byte[] userId;
  public byte[] uvsChange;
  public byte[] sysId;

  /**
   * Non-text keys and unknown names are ignored; missing fields stay null or 0, and a value of the
   * wrong CBOR type throws ClassCastException.
   */
  public static CredentialInfo fromCbor(Map map) {
    CredentialInfo info = new CredentialInfo();
    for (DataItem key : map.getKeys()) {
      if (key instanceof UnicodeString) {
        String name = ((UnicodeString) key).getString();
        if ("timeStamp".equals(name)) {
          // intValue keeps only the low 32 bits of the unsigned value.
          info.timeStamp = ((UnsignedInteger) map.get(key)).getValue().intValue();
          continue;
        }
        if ("rpID".equals(name)) {
          info.rpId = ((ByteString) map.get(key)).getBytes();
          continue;
        }
        if ("credential".equals(name)) {
          info.credential = ((ByteString) map.get(key)).getBytes();
          continue;
        }
        if ("displayName".equals(name)) {
          info.displayName = ((ByteString) map.get(key)).getBytes();
          continue;
        }
        if ("userId".equals(name)) {
          info.userId = ((ByteString) map.get(key)).getBytes();
          continue;
        }
        if ("isUvsChange".equals(name)) {
          info.uvsChange = ((ByteString) map.get(key)).getBytes();
          continue;
        }
        if ("sysId".equals(name)) {
          info.sysId = ((ByteString) map.get(key)).getBytes();
        }
      }
    }
    return info;
  }

  /**
   * Null byte fields are skipped, and timeStamp is written only when positive, so a timeStamp of
   * -5 is omitted and parses back as 0.
   */
  public DataItem toCbor() {
    Map map = new Map();
    if (timeStamp > 0) {
      map.put(new UnicodeString("timeStamp"), new UnsignedInteger(timeStamp));
    }
    if (rpId != null) {
      map.put(new UnicodeString("rpID"), new ByteString(rpId));
    }
    if (credential != null) {
      map.put(new UnicodeString("credential"), new ByteString(credential));
    }
    if (displayName != null) {
      map.put(new UnicodeString("displayName"), new ByteString(displayName));
    }
    if (userId != null) {
      map.put(new UnicodeString("userId"), new ByteString(userId));
    }
    if (uvsChange != null) {
      map.put(new UnicodeString("isUvsChange"), new ByteString(uvsChange));
    }
    if (sysId != null) {
      map.put(new UnicodeString("sysId"), new ByteString(sysId));
    }

    return map;
  }

  /**
   * Converts the raw displayName bytes to a string through ByteUtils.bytesToString.
   */
  public String getDisplayNameEncoded() {
    return ByteUtils.bytesToString(displayName);
  }
}
