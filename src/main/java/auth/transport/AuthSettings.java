/*
 * Parcels the settings for an authentication prompt: a request id, a title, a fallback flag, a
 * hint, the allowed transports and the request source. Reading and writing follow one fixed field
 * order. abilities and status start null after the value constructor.
 */
package auth.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArraySet;

import fido.client.api.RequestSource;
import webauthn2.Transport;

import java.util.Set;

public class AuthSettings implements Parcelable {

  public static final Creator<AuthSettings> CREATOR = new Creator<AuthSettings>() {
    @Override
    public AuthSettings createFromParcel(Parcel in) {
      return new AuthSettings(in);
    }

    @Override
    public AuthSettings[] newArray(int size) {
      return new AuthSettings[size];
    }
  };

  public final String requestId;
  public final String title;

  public final boolean allowFallback;
  public final String hint;

  public Set<Transport> abilities;

  public RequestSource status;

  public AuthSettings(String requestId, String title, boolean allowFallback, String hint) {

    this.requestId = requestId;
    this.title = title;
    this.allowFallback = allowFallback;
    this.hint = hint;
  }

  public AuthSettings(Parcel in) {
    requestId = in.readString();
    title = in.readString();
    // The boolean travels as one byte, 1 for true and 0 for false, so any non-zero byte reads as
    // true.
    allowFallback = in.readByte() != 0;
    hint = in.readString();

    // A size of -1 means a null set and zero means an empty one; unknown transport names make
    // valueOf throw.
    int size = in.readInt();
    this.abilities = size >= 0 ? new ArraySet<>() : null;
    for (int i = 0; i < size; i++) {
      String data = in.readString();
      Transport ability = Transport.valueOf(data);
      this.abilities.add(ability);
    }

    int ordinal = in.readInt();
    // The ordinal depends on RequestSource's constant order, with -1 for null.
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
    // Must stay between title and hint to match the read order.
    dest.writeByte((byte) (allowFallback ? 1 : 0));
    dest.writeString(hint);

    dest.writeInt(abilities == null ? -1 : abilities.size());
    if (abilities != null) {
      for (Transport data : abilities) {
        dest.writeString(data.name());
      }
    }
    dest.writeInt(status == null ? -1 : status.ordinal());
  }

  public RequestSource getStatus() {
    return status;
  }

  public void setStatus(RequestSource status) {
    this.status = status;
  }

  public void setAbilities(Set<Transport> abilities) {
    this.abilities = abilities;
  }
}
