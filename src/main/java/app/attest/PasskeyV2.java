/*
 * Holds a version 2 passkey record that toCbor turns into a CBOR map keyed 1 to 8, nesting user
 * id, name and display name in a submap under key 3, and that parse reads back from such a map.
 * toBytes instead converts to a PasskeyV1 and uses its fixed-length byte layout. Binary fields
 * such as user id, key handle and credential are kept as strings converted with ByteUtils.decode
 * and encode, while rpID and names go through UTF-8.
 */
package app.attest;

import android.text.TextUtils;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import app.util.ByteUtils;
import app.util.JsonHelper;

public final class PasskeyV2 extends PasskeyObject<Map> {

  public static final String VERSION = "2";


  public int timeStamp;
  public String rpID;
  public String username;
  public String userID;

  public String keyHandle;
  public int signCounter;
  public String credential;

  public String userDisplayName;
  public String sysAccountID;
  public String packageName;
  public String uniqueID;

  @Override
  public boolean isValid() {
    return !TextUtils.isEmpty(rpID) && !TextUtils.isEmpty(keyHandle);
  }

  @Override
  public byte[] toBytes() {
    // The V1 user id comes from uniqueID and its username from userDisplayName, not from userID
    // and username; packageName and sysAccountID are dropped, and empty strings are passed for the
    // client data hash and typeAk.
    var fd = new PasskeyV1();
    fd.timeStamp = timeStamp;
    fd.rpID = rpID;
    fd.userID = uniqueID;
    fd.username = userDisplayName;
    fd.clientDataHash = "";
    fd.typeAk = "";

    fd.signCounter = signCounter;
    fd.keyHandle = keyHandle;
    fd.credential = credential;
    return fd.toBytes();
  }


  @Override
  public String getCredentialId() {
    return credential;
  }

  @Override
  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  @Override
  public String getPackageName() {
    return packageName;
  }

  @Override
  public String getRpId() {
    return rpID;
  }

  /**
   * Returns the display name, not the username field.
   */
  @Override
  public String getUsername() {
    return userDisplayName;
  }

  @Override
  public String getUserId() {
    return userID;
  }

  @Override
  public String getUniqueId() {
    return uniqueID;
  }

  @Override
  public String toJson() {
    return JsonHelper.toJson(this);
  }


  @Override
  public DataItem toCbor() {

    Map map = new Map();

    // A value below zero is written as a CBOR negative integer, and zero or above as unsigned; the
    // counter under key 6 follows the same rule.
    map.put(new UnsignedInteger(1), timeStamp < 0 ? new NegativeInteger(timeStamp) : new UnsignedInteger(timeStamp));

    if (rpID != null) {
      map.put(new UnsignedInteger(2), new ByteString(ByteUtils.toUtf8(rpID)));
    }

    // The user submap is always written under key 3, even when empty, while null top-level strings
    // simply omit their keys.
    Map user = new Map();
    if (userID != null) {
      user.put(new UnsignedInteger(1), new ByteString(ByteUtils.decode(userID)));
    }
    if (username != null) {
      user.put(new UnsignedInteger(2), new ByteString(ByteUtils.toUtf8(username)));
    }

    if (userDisplayName != null) {
      user.put(new UnsignedInteger(3), new ByteString(ByteUtils.toUtf8(userDisplayName)));
    }

    map.put(new UnsignedInteger(3), user);

    if (uniqueID != null) {
      map.put(new UnsignedInteger(4), new ByteString(ByteUtils.decode(uniqueID)));
    }

    if (keyHandle != null) {
      map.put(new UnsignedInteger(5), new ByteString(ByteUtils.decode(keyHandle)));
    }

    map.put(new UnsignedInteger(6), signCounter < 0 ? new NegativeInteger(signCounter) : new UnsignedInteger(signCounter));
 
    if (credential != null) {
      map.put(new UnsignedInteger(7), new ByteString(ByteUtils.decode(credential)));
    }

    if (sysAccountID != null) {
      map.put(new UnsignedInteger(8), new ByteString(ByteUtils.decode(sysAccountID)));
    }

    return map;
  }


  /**
   * Returns false only for null; unknown keys are skipped, and a value of the wrong type throws
   * from its cast after earlier keys have already set their fields. Fields whose keys are absent
   * keep their previous values, so parsing into a fresh instance gives a result that reflects only
   * the map.
   */
  public boolean parse(Map map) {

    if (map == null) {
      return false;
    }

    for (DataItem key : map.getKeys()) {

      if (!(key instanceof UnsignedInteger)) {
        continue;
      }

      int slot = ((UnsignedInteger) key).getValue().intValue();

      if (slot == 1) {
        // intValue keeps only the low 32 bits, so a stored value of 2^31 comes back as
        // Integer.MIN_VALUE.
        this.timeStamp = ((UnsignedInteger) map.get(key)).getValue().intValue();
      }

      if (slot == 2) {
        this.rpID = ByteUtils.fromUtf8(((ByteString) map.get(key)).getBytes());
      }

      if (slot == 3) {

        Map user = (Map) map.get(key);

        for (DataItem sub : user.getKeys()) {

          // Subkeys are cast without a type check, so a non-integer subkey throws here, unlike the
          // top-level loop, which skips such keys.
          int usub = ((UnsignedInteger) sub).getValue().intValue();
          if (usub == 1) {
            this.userID = ByteUtils.encode(((ByteString) user.get(sub)).getBytes());
          } else if (usub == 2) {
            this.username = ByteUtils.fromUtf8(((ByteString) user.get(sub)).getBytes());
          } else if (usub == 3) {
            this.userDisplayName = ByteUtils.fromUtf8(((ByteString) user.get(sub)).getBytes());
          }
        }
      }

      if (slot == 4) {
        this.uniqueID = ByteUtils.encode(((ByteString) map.get(key)).getBytes());
      }

      if (slot == 5) {
        this.keyHandle = ByteUtils.encode(((ByteString) map.get(key)).getBytes());
      }

      if (slot == 6) {
        this.signCounter = ((UnsignedInteger) map.get(key)).getValue().intValue();
      }

      if (slot == 7) {
        this.credential = ByteUtils.encode(((ByteString) map.get(key)).getBytes());
      }

      if (slot == 8) {
        this.sysAccountID = ByteUtils.encode(((ByteString) map.get(key)).getBytes());
      }
    }

    return true;
  }
}
