/*
 * Wraps a Messenger around a Handler so it can be parceled to another component and results can be
 * sent back to that Handler. sendResult puts each result in Message.obj and counts the sends that
 * did not throw. The count is parceled along with the messenger, so after that point each side
 * keeps its own copy.
 */
package auth.transport;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.util.Logger2;

public class InternalMessenger<T> implements Parcelable {

  public static final Creator<InternalMessenger<?>> CREATOR =
      new Creator<InternalMessenger<?>>() {
        @Override
        public InternalMessenger<?> createFromParcel(Parcel source) {
          return new InternalMessenger<>(source);
        }

        @Override
        public InternalMessenger<?>[] newArray(int size) {
          return new InternalMessenger[size];
        }
      };
  public final Messenger messenger;
  /**
   * Counts calls to sendResult whose send did not throw.
   */
  public int sentCount = 0;

  public InternalMessenger(Handler handler) {
    // Messages sent through this messenger are delivered to handler.
    messenger = new Messenger(handler);
  }

  public InternalMessenger(Parcel in) {
    messenger = in.readParcelable(Messenger.class.getClassLoader());
    sentCount = in.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public int getSentCount() {
    return sentCount;
  }

  public void sendResult(T result) {
    Logger2.e("InternalMessenger", "sendResult");
    // Message.obtain reuses a pooled Message when one is free.
    Message message = Message.obtain();
    message.obj = result;
    try {
      messenger.send(message);
      // Reached only when send did not throw.
      sentCount++;
    } catch (RemoteException e) {
      // The RemoteException is wrapped unchecked, so callers of sendResult get a RuntimeException
      // instead.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.messenger, flags);
    dest.writeInt(sentCount);
  }
}
