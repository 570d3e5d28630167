/*
 * Carries the inputs of one authentication operation through a Parcel: mode, method, key type,
 * label, tokens, challenge, secret and session. Most fields are final and set by the constructors.
 * displayName, userId and payloads are set later and are parceled. authInfo and activityClass are
 * also set later but are never written, so they come back null from createFromParcel. Several
 * getters choose their value by key type; for example, shield keys expose their token and always
 * show the label.
 */
package auth.transport;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.transport.OperationType;
import valtalin.DetectionResponse;

import java.io.Serializable;

public class AuthRequest implements Parcelable {

  public static final Parcelable.Creator<AuthRequest> CREATOR =
      new Parcelable.Creator<AuthRequest>() {
        @Override
        public AuthRequest createFromParcel(Parcel source) {
          return new AuthRequest(source);
        }

        @Override
        public AuthRequest[] newArray(int size) {
          return new AuthRequest[size];
        }
      };
  public final OperationType authMode;
  public final AuthMethod authMethod;
  public final KeyType keyType;
  public final String label;
  public final String shieldToken;
  public final String extraInfo;
  //byte[]化されたchallenge
  public final byte[] challenge;
  public final byte[] secret;
  public final String sessionId;
  public String displayName;
  public String userId;
  public byte[][] payloads;
  public DetectionResponse authInfo;
  public Class<? extends Activity> activityClass;

  /**
   * Reads in writeToParcel's order, not field order: key type, label, shield token, extra info,
   * challenge, session id, mode, method, secret, user id, display name, payloads.
   */
  public AuthRequest(Parcel in) {
    KeyType tmpKeyType;
    int tmpKeyTypeInt = in.readInt();
    // A value of -1 marks a null enum; any other value indexes values(), so both ends need the
    // same constant order.
    if (tmpKeyTypeInt < 0) {
      tmpKeyType = null;
    } else {
      tmpKeyType = KeyType.values()[tmpKeyTypeInt];
    }
    this.keyType = tmpKeyType;
    this.label = in.readString();
    this.shieldToken = in.readString();
    this.extraInfo = in.readString();
    this.challenge = in.createByteArray();
    this.sessionId = in.readString();
    OperationType tmpAuthMode;
    int tmpAuthModeInt = in.readInt();
    if (tmpAuthModeInt < 0) {
      tmpAuthMode = null;
    } else {
      tmpAuthMode = OperationType.values()[tmpAuthModeInt];
    }
    this.authMode = tmpAuthMode;
    AuthMethod tmpType;
    int typeInt = in.readInt();
    if (typeInt < 0) {
      tmpType = null;
    } else {
      tmpType = AuthMethod.values()[typeInt];
    }
    this.authMethod = tmpType;
    this.secret = in.createByteArray();
    this.userId = in.readString();
    this.displayName = in.readString();
    // payloads travel by Java serialization; a null that was written reads back as null, otherwise
    // the cast restores the byte[][].
    Serializable serializable = in.readSerializable();
    this.payloads = null == serializable ? null : (byte[][]) serializable;
  }

  public AuthRequest(OperationType authMode, AuthMethod authMethod, KeyType keyType, String label,
      String shieldToken, String extraInfo, byte[] challenge) {
    // Leaves sessionId and secret null.
    this(authMode, authMethod, keyType, label, shieldToken, extraInfo, challenge, null, null);
  }

  public AuthRequest(OperationType authMode, AuthMethod authMethod, KeyType keyType, String label,
      String shieldToken, String extraInfo, byte[] challenge, String sessionId, byte[] secret) {
    this.authMode = authMode;
    this.authMethod = authMethod;
    this.keyType = keyType;
    this.label = label;
    this.shieldToken = shieldToken;
    this.extraInfo = extraInfo;
    this.challenge = challenge;
    this.sessionId = sessionId;
    this.secret = secret;
  }

  public void setPayloads(byte[][] payloads) {
    this.payloads = payloads;
  }

  public void setActivityClass(Class<? extends Activity> activityClass) {
    this.activityClass = activityClass;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public byte[] getChallenge() {
    return challenge;
  }

  /**
   * Folds the first eight challenge bytes into a long, big-endian, and returns 0 for a null
   * challenge. The challenge must hold at least eight bytes. Example: 00 00 00 00 00 00 01 02
   * gives (1 << 8) | 2 = 258.
   */
  public long challengeAsLong() {
    if (this.challenge == null) {
      return 0;
    }
    long challengeLong = 0;
    for (int i = 0; i < 8; i++) {
      // big endian.
      challengeLong = challengeLong << 8;
      // The 0xff mask stops sign extension: without it, byte 0x80 would widen to
      // 0xFFFFFFFFFFFFFF80 and set every high bit.
      challengeLong |= (long) this.challenge[i] & 0xff;
    }
    return challengeLong;
  }

  public String getUserId() {
    return this.userId;
  }

  public byte[] getSecret() {
    return secret;
  }

  public byte[][] getPayloads() {
    return payloads;
  }

  public Class<? extends Activity> getActivityClass() {
    return this.activityClass;
  }

  public AuthMethod getAuthMethod() {
    return this.authMethod;
  }

  public OperationType getAuthMode() {
    return this.authMode;
  }

  public String getShieldToken() {
    return this.shieldToken;
  }

  public String getLabel() {
    return this.label;
  }

  public String getDisplayLabel() {
    // Non-shield keys prefer a non-empty displayName. Shield keys, or a null or empty name, fall
    // back to label. For example, PASSKEY with displayName "Work phone" shows "Work phone", while
    // SHIELD always shows label.
    if (KeyType.SHIELD != this.keyType && !TextUtils.isEmpty(this.displayName)) {
      return this.displayName;
    }
    return this.label;
  }

  /**
   * get shieldToken if keytype is shield
   *
   * @return shieldToken , nullable
   */
  public String getShieldTokenOrNull() {
    // Any key type other than SHIELD, including null, yields null even when shieldToken is set.
    if (KeyType.SHIELD == this.keyType) {
      return this.shieldToken;
    }
    return null;
  }

  public String getSessionId() {
    return this.sessionId;
  }

  public boolean isPasskey() {
    return (KeyType.PASSKEY == this.keyType);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order of these writes is the contract the Parcel constructor reads back.
    dest.writeInt(null == this.keyType ? -1 : this.keyType.ordinal());
    dest.writeString(this.label);
    dest.writeString(this.shieldToken);
    dest.writeString(this.extraInfo);
    dest.writeByteArray(this.challenge);
    dest.writeString(this.sessionId);
    dest.writeInt(null == this.authMode ? -1 : this.authMode.ordinal());
    dest.writeInt(null == this.authMethod ? -1 : this.authMethod.ordinal());
    dest.writeByteArray(this.secret);
    dest.writeString(this.userId);
    dest.writeString(this.displayName);
    // byte[][] is Serializable, so writeSerializable stores the whole array, and a null is stored
    // as null.
    dest.writeSerializable(this.payloads);
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setAuthInfo(DetectionResponse detect) {
    this.authInfo = detect;
  }
}
