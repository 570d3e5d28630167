/*
 * Carries a UAF request, an Intent plus a UafResponseListener, across a binder. A client gets a
 * UafOperation from asInterface and calls process. UafOperationProxy writes the token, a null
 * flag, the Intent and the listener binder, then sends the call one-way.
 * UafOperationStub.onTransact reads them back in the same order and calls process. The result
 * travels back later through the listener's onResult.
 */
package app.cymebex;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UafOperation extends IInterface {
    void process(Intent intent, UafResponseListener callback) throws RemoteException;


    public abstract class UafOperationStub extends Binder implements UafOperation {
        /**
         * Private, so only this stub and its proxy use this descriptor string.
         */
        private static final String DESCRIPTOR = "org.fidoalliance.aidl.IUAFOperation";
        public static final int TRANSACTION_process = 1;

        public UafOperationStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. A local UafOperation is returned as-is, and any other binder is wrapped
         * in a new proxy.
         */
        public static UafOperation asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
                if (iInterface != null && iInterface instanceof UafOperation) {
                    return (UafOperation) iInterface;
                } else {
                    return new UafOperationProxy(obj);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface(DESCRIPTOR);

                Intent fidoRequest = null;
                if ((data.readInt() != 0)) {
                    fidoRequest = Intent.CREATOR.createFromParcel(data);
                }

                // The listener binder follows the Intent. It is turned into a local listener or a
                // UafResponseProxy.
                UafResponseListener listener = UafResponseListener.UafResponseStub.asInterface(data.readStrongBinder());

                // Nothing is written to reply, which fits the one-way call the proxy makes.
                this.process(fidoRequest, listener);
                return true;
            } else if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }


        public static class UafOperationProxy implements UafOperation {
            public IBinder remote;

            public UafOperationProxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void process(Intent fidoRequest, UafResponseListener listener) throws RemoteException {
                // Only one parcel is needed because the call expects no reply.
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (fidoRequest != null) {
                        data.writeInt(1);
                        fidoRequest.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null listener is sent as a null binder, and the stub's asInterface then
                    // yields null.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);

                    // Flag 1 is IBinder.FLAG_ONEWAY, so transact returns without waiting for
                    // process to run and with no reply parcel. Remote exceptions therefore do not
                    // come back here.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }

            }
        }
    }
}
