/*
 * Delivers a UAF result Intent across a binder. UafResponseProxy writes the token, a null flag and
 * the Intent, transacts with code 1, and rethrows any exception from the reply.
 * UafResponseStub.onTransact reads the same fields, calls onResult and writes a no-exception
 * reply. asInterface chooses between the local listener and a proxy. UafOperationStub uses it to
 * rebuild the listener sent with a request.
 */
package app.cymebex;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UafResponseListener extends IInterface {
    void onResult(Intent intent) throws RemoteException;

    abstract class UafResponseStub extends Binder implements UafResponseListener {
        public UafResponseStub() {
            attachInterface(this, "org.fidoalliance.aidl.IUAFResponseListener");
        }

        /**
         * Null binder gives null. A listener in this process is used directly, and otherwise a new
         * proxy wraps the binder.
         */
        public static UafResponseListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iInterface = binder.queryLocalInterface("org.fidoalliance.aidl.IUAFResponseListener");
            if (iInterface != null && iInterface instanceof UafResponseListener) {
                return (UafResponseListener) iInterface;
            }
            return new UafResponseProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("org.fidoalliance.aidl.IUAFResponseListener");

                Intent fidoResponse = null;
                // A nonzero flag means the Intent's parceled form follows; zero passes null to
                // onResult.
                if ((data.readInt() != 0)) {
                    fidoResponse = Intent.CREATOR.createFromParcel(data);
                }

                this.onResult(fidoResponse);
                // Lets the proxy's readException return normally once onResult has finished.
                reply.writeNoException();
                return true;
            } else if (code == 1598968902) {
                reply.writeString("org.fidoalliance.aidl.IUAFResponseListener");
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        public static class UafResponseProxy implements UafResponseListener {
            public IBinder remote;

            public UafResponseProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onResult(Intent fidoResponse) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("org.fidoalliance.aidl.IUAFResponseListener");
                    if (fidoResponse != null) {
                        data.writeInt(1);
                        fidoResponse.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // A synchronous call: transact waits for the stub, and readException then
                    // rethrows any exception written to the reply. The transact return value is
                    // not checked and there is no fallback path.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
