/*
 * Receives calls on a binder registered under the IFIDOOperation descriptor. FidoOperationStub
 * verifies the interface token, then rebuilds an optional Intent and a ResponseListener from the
 * parcel. It passes both to execute, which a subclass implements. Unknown codes fall through to
 * Binder.
 */
package app.cymebex;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FidoOperation extends IInterface {
    void execute(Intent intent, ResponseListener callback);

    abstract class FidoOperationStub extends Binder implements FidoOperation {
        public FidoOperationStub() {
            attachInterface(this, "org.fidoalliance.aidl.IFIDOOperation");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("org.fidoalliance.aidl.IFIDOOperation");

                Intent arg0 = null;
                // A nonzero flag int means a parceled Intent follows; zero leaves the argument
                // null.
                if ((data.readInt() != 0)) {
                    arg0 = Intent.CREATOR.createFromParcel(data);
                }

                ResponseListener arg1 = ResponseListener.ResponseListenerStub.asInterface(data.readStrongBinder());
                this.execute(arg0, arg1);

                return true;
            } else if (code == 1598968902) {
                reply.writeString("org.fidoalliance.aidl.IFIDOOperation");
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
