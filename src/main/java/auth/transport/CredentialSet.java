/*
 * Parcels the data for choosing among stored credentials: a request id, a title, a list of
 * credentials, a detection response, a fallback flag, a hint, the allowed transports and the
 * request source. Each credential holds public key bytes and an id. The outer Parcel constructor
 * reads in writeToParcel's order and hands each list entry to Credential.CREATOR, so the nested
 * class's own read and write order must agree too. abilities and status stay null after the value
 * constructor until they are set.
 */
package auth.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArraySet;

import fido.client.api.RequestSource;
import valtalin.DetectionResponse;
import webauthn2.Transport;

import java.util.ArrayList;
import java.util.Set;

public class CredentialSet implements Parcelable {

  public static final Creator<CredentialSet> CREATOR =
      new Creator<CredentialSet>() {
        @Override
        public CredentialSet createFromParcel(Parcel in) {
          return new CredentialSet(in);
        }

        @Override
        public CredentialSet[] newArray(int size) {
          return new CredentialSet[size];
        }
      };

  public final String requestId;
  public final String title;
  public final ArrayList<Credential> credentials;
  public final DetectionResponse authInfo;
  public final boolean allowFallback;
  public final String hint;

  public Set<Transport> abilities;

  public RequestSource status;

  public CredentialSet(Parcel in) {
    requestId = in.readString();
    title = in.readString();
    // Returns null when writeTypedList was given null; otherwise it builds a new ArrayList by
    // calling Credential.CREATOR once per written entry.
    credentials = in.createTypedArrayList(Credential.CREATOR);
    // The class loader lets readParcelable find the DetectionResponse class named in the parcel.
    authInfo = in.readParcelable(DetectionResponse.class.getClassLoader());
    // The flag is one byte, where any non-zero value means true.
    allowFallback = in.readByte() != 0;
    hint = in.readString();

    // A size of -1 restores a null set and zero an empty one; names map back to Transport
    // constants through valueOf.
    int size = in.readInt();
    this.abilities = size >= 0 ? new ArraySet<>() : null;
    for (int i = 0; i < size; i++) {
      String data = in.readString();
      Transport ability = Transport.valueOf(data);
      this.abilities.add(ability);
    }

    int ordinal = in.readInt();
    // Uses the ordinal, with -1 for null, so both sides need the same RequestSource order.
    this.status = ordinal >= 0 ? RequestSource.values()[ordinal] : null;
  }

  public CredentialSet(String requestId, String title,
      ArrayList<Credential> credentials,
      DetectionResponse authInfo,
      boolean allowFallback, String hint) {
    this.requestId = requestId;
    this.title = title;
    this.credentials = credentials;
    this.authInfo = authInfo;
    this.allowFallback = allowFallback;
    this.hint = hint;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(requestId);
    dest.writeString(title);
    // Writes the list size, then each credential through its own writeToParcel.
    dest.writeTypedList(credentials);
    dest.writeParcelable(authInfo, flags);

    dest.writeByte((byte) (allowFallback ? 1 : 0));
    dest.writeString(hint);

    dest.writeInt(abilities == null ? -1: abilities.size());
    if (abilities != null) {
      for (Transport data :abilities) {
        dest.writeString(data.name());
      }
    }
    dest.writeInt(status == null ? -1 : status.ordinal());
  }

  public ArrayList<Credential> getCredentials() {
    return credentials;
  }

  public DetectionResponse getAuthInfo() {
    return authInfo;
  }

  public RequestSource getStatus() {
    return status;
  }

  public String getRequestId() {
    return requestId;
  }

  public Set<Transport> getAbilities() {
    return abilities;
  }

  public boolean isAllowFallback() {
    return allowFallback;
  }

  public void setStatus(RequestSource status) {
    this.status = status;
  }

  public void setAbilities(Set<Transport> abilities) {
    this.abilities = abilities;
  }

  /**
   * One stored credential. Its parcel form puts the public key first and then the id, the reverse
   * of the constructor's argument order.
   */
  public static class Credential implements Parcelable {

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
      @Override
      public Credential createFromParcel(Parcel in) {
        return new Credential(in);
      }

      @Override
      public Credential[] newArray(int size) {
        return new Credential[size];
      }
    };

    public final byte[] publicKey;
    public final String credentialId;

    public Credential(Parcel in) {
      // createByteArray returns null when null was written.
      publicKey = in.createByteArray();
      credentialId = in.readString();
    }

    public Credential(String credentialId, byte[] publicKey) {
      this.credentialId = credentialId;
      this.publicKey = publicKey;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeByteArray(publicKey);
      dest.writeString(credentialId);
    }
  }
}
