/*
 * Stand-in for the vendor trusted-UI HAL callback interface: the service tells the session of
 * events, such as the end of the PIN entry, through onNotify.
 */
package remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ITuiServiceBase extends IInterface {
    void onNotify(int notifyId, int notifyError);

    int getVersion();

    String getHash();

    abstract class Stub extends Binder implements ITuiServiceBase {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
