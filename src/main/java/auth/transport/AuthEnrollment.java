/*
 * Holds the data for one enrollment prompt and moves it across a Parcel: a request id, three
 * display strings, the set of allowed transports and a request source. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them. The value constructor leaves
 * abilities and status null until their setters run.
 */
package auth.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArraySet;

import fido.client.api.RequestSource;
import webauthn2.Transport;

import java.util.Set;

public class AuthEnrollment implements Parcelable {

  public static final Creator<AuthEnrollment> CREATOR =
      new Creator<AuthEnrollment>() {
        @Override
        public AuthEnrollment createFromParcel(Parcel in) {
          return new AuthEnrollment(in);
        }

        @Override
        public AuthEnrollment[] newArray(int size) {
          return new AuthEnrollment[size];
        }
      };

  public final String requestId;
  public final String title;
  public final String description;
  public final String hint;

  public Set<Transport> abilities;

  public RequestSource status;

  public AuthEnrollment(Parcel in) {
    requestId = in.readString();
    title = in.readString();
    description = in.readString();
    hint = in.readString();

    // writeToParcel writes -1 for a null set, so a negative size restores null and a size of zero
    // gives an empty set; the two cases stay distinct across a parcel.
    int size = in.readInt();
    this.abilities = size >= 0 ? new ArraySet<>() : null;
    for (int i = 0; i < size; i++) {
      String data = in.readString();
      // Transports travel by constant name, so a name this build does not know makes valueOf throw
      // IllegalArgumentException.
      Transport ability = Transport.valueOf(data);
      this.abilities.add(ability);
    }

    int ordinal = in.readInt();
    // Status travels by ordinal, with -1 for null, so the writing and reading sides need the same
    // RequestSource constant order.
    this.status = ordinal >= 0 ? RequestSource.values()[ordinal] : null;
  }

  public AuthEnrollment(String requestId, String title, String description, String hint) {
    this.requestId = requestId;
    this.title = title;
    this.description = description;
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
    dest.writeString(description);
    dest.writeString(hint);

    // The size goes first so the reader knows how many names follow.
    dest.writeInt(abilities == null ? -1: abilities.size());
    if (abilities != null) {
      for (Transport data :abilities) {
        dest.writeString(data.name());
      }
    }
    dest.writeInt(status == null ? -1 : status.ordinal());
  }

  public RequestSource getStatus() {
    return status;
  }

  public Set<Transport> getAbilities() {
    return abilities;
  }

  /**
   * Returns true for a null set, an empty set, or a set holding only INTERNAL; INTERNAL plus any
   * other transport gives false.
   */
  public boolean isAbilitiesEmptyOrInternal() {
    return abilities == null || abilities.isEmpty() ||
        (abilities.size() == 1 && abilities.contains(Transport.INTERNAL));
  }

  public void setStatus(RequestSource status) {
    this.status = status;
  }

  public void setAbilities(Set<Transport> abilities) {
    this.abilities = abilities;
  }
}
