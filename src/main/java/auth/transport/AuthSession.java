/*
 * Parcels the data for an authentication session prompt: a request id, a title, a description, a
 * detection response, a hint, the allowed transports and the request source. The Parcel
 * constructor mirrors writeToParcel field for field. abilities and status are left null by the
 * value constructor until their setters run.
 */
package auth.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArraySet;

import fido.client.api.RequestSource;
import valtalin.DetectionResponse;
import webauthn2.Transport;

import java.util.Set;

public class AuthSession implements Parcelable {

  public final String requestId;
  public final String title;
  public final String description;
  public final DetectionResponse authInfo;
  public final String hint;

  public Set<Transport> abilities;

  public RequestSource status;

  public static final Creator<AuthSession> CREATOR = new Creator<AuthSession>() {
    @Override
    public AuthSession createFromParcel(Parcel source) {
      return new AuthSession(source);
    }

    @Override
    public AuthSession[] newArray(int size) {
      return new AuthSession[size];
    }
  };

  public AuthSession(String requestId, String title, String description,
      DetectionResponse authInfo, String hint) {
    this.requestId = requestId;
    this.title = title;
    this.description = description;
    this.authInfo = authInfo;
    this.hint = hint;
  }

  public AuthSession(Parcel parcel) {
    this.requestId = parcel.readString();
    this.title = parcel.readString();
    this.description = parcel.readString();
    // Passes DetectionResponse's class loader so readParcelable can resolve the class name that
    // writeParcelable records; a null written comes back as null.
    this.authInfo = parcel.readParcelable(
        DetectionResponse.class.getClassLoader());
    this.hint = parcel.readString();

    // A size of -1 restores a null set, and zero restores an empty one; each name is turned back
    // into its Transport constant by valueOf.
    int size = parcel.readInt();
    this.abilities = size >= 0 ? new ArraySet<>() : null;
    for (int i = 0; i < size; i++) {
      String data = parcel.readString();
      Transport ability = Transport.valueOf(data);
      this.abilities.add(ability);
    }

    int ordinal = parcel.readInt();
    // Status is stored by ordinal with -1 for null, so both sides need the same RequestSource
    // constant order.
    this.status = ordinal >= 0 ? RequestSource.values()[ordinal] : null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(requestId);
    dest.writeString(title);
    dest.writeString(description);
    // Must stay between description and hint to match the read order.
    dest.writeParcelable(authInfo, flags);
    dest.writeString(hint);

    dest.writeInt(abilities == null ? -1: abilities.size());
    if (abilities != null) {
      for (Transport data :abilities) {
        dest.writeString(data.name());
      }
    }
    dest.writeInt(status == null ? -1 : status.ordinal());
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

  public String getDescription() {
    return description;
  }

  public void setStatus(RequestSource status) {
    this.status = status;
  }

  public void setAbilities(Set<Transport> abilities) {
    this.abilities = abilities;
  }
}
