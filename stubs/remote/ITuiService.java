/*
 * Stand-in for the vendor trusted-UI HAL interface (a device service, not available here): the
 * calls the PIN screen's sessions make. The service itself is stubs/standin/tui/TrustedUiService.
 */
package remote;

import android.hardware.common.NativeHandle;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITuiService extends IInterface {
    String DESCRIPTOR = "remote.ITuiService";

    int createSession(TuiSessionParams params, NativeHandle handle, ITuiServiceBase callback) throws RemoteException;

    int destroySession(TuiSessionParams params) throws RemoteException;

    int invokeCommand(TuiCommandInput input, TuiCommandOutput output) throws RemoteException;

    int showTui(TuiSessionParams params) throws RemoteException;

    abstract class Stub extends Binder implements ITuiService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service runs in this process, so its binder is the service itself. */
        public static ITuiService asInterface(IBinder binder) {
            return binder == null ? null : (ITuiService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
