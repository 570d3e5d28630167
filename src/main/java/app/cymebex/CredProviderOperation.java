/*
 * Receives calls on a binder registered under the IFIDOCredProviderOperation descriptor.
 * CredProviderStub checks the caller's interface token, rebuilds the Intent and the listener from
 * the incoming parcel, and passes both to execute, which a subclass must implement. Any other
 * transaction code goes to the Binder base class.
 */
package app.cymebex;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CredProviderOperation extends IInterface {
    void execute(Intent intent, ResponseListener callback);

    abstract class CredProviderStub extends Binder implements CredProviderOperation {
        public CredProviderStub() {
            attachInterface(this, "org.fidoalliance.aidl.IFIDOCredProviderOperation");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int transactionNumber, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (transactionNumber == 1) {
                data.enforceInterface("org.fidoalliance.aidl.IFIDOCredProviderOperation");

                Intent arg0 = null;
                // A leading int of zero stands for a null Intent, and any other value means the
                // Intent's parceled form follows. The read order must match the sender's write
                // order.
                if ((data.readInt() != 0)) {
                    arg0 = Intent.CREATOR.createFromParcel(data);
                }

                // A null binder gives a null listener. A listener in the same process comes back
                // as itself, and any other binder is wrapped in a proxy.
                ResponseListener arg1 = ResponseListener.ResponseListenerStub.asInterface(data.readStrongBinder());
                this.execute(arg0, arg1);

                return true;
            } else if (transactionNumber == 1598968902) {
                reply.writeString("org.fidoalliance.aidl.IFIDOCredProviderOperation");
                return true;
            } else {
                return super.onTransact(transactionNumber, data, reply, flags);
            }
        }
    }
}
