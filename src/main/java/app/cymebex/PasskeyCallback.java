/*
 * Gives two-way binder plumbing for a single onStatus(int) callback. asInterface hands back the
 * local object when the binder lives in this process, and otherwise wraps the binder in
 * PasskeyCallbackProxy. The proxy writes the token and the status into a parcel and transacts. The
 * stub's onTransact reads them back in the same order, calls onStatus and writes a no-exception
 * reply. A static default implementation acts as a fallback when the remote side does not handle
 * the call.
 */
package app.cymebex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PasskeyCallback extends IInterface {
    void onStatus(int status) throws RemoteException;


    public static abstract class PasskeyCallbackStub extends Binder implements PasskeyCallback {
        public static final String DESCRIPTOR = "org.fidoalliance.aidl.PasskeyCallback";
        /**
         * Transaction code shared by the proxy's transact and the stub's switch; both sides must
         * agree on it.
         */
        static final int onStatusCall = 1;

        public PasskeyCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static PasskeyCallback getDefaultImpl() {
            return PasskeyCallbackProxy.sDefaultImpl;
        }

        /**
         * A null binder gives null. If queryLocalInterface finds a PasskeyCallback, the call is a
         * direct method call with no parceling.
         */
        public static PasskeyCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);

                if (iInterface != null && iInterface instanceof PasskeyCallback) {
                    return (PasskeyCallback) iInterface;
                }
                return new PasskeyCallbackProxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case onStatusCall:
                    data.enforceInterface(DESCRIPTOR);
                    // The status is read as the single int that follows the token.
                    // writeNoException lets the proxy's readException return normally.
                    this.onStatus(data.readInt());
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class PasskeyCallbackProxy implements PasskeyCallback {
            /**
             * Static, so one fallback is shared by every proxy. It is used only when transact
             * returns false.
             */
            public static PasskeyCallback sDefaultImpl;
            public IBinder remote;

            public PasskeyCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onStatus(int status) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    boolean res = this.remote.transact(onStatusCall, data, reply, 0);
                    // If transact returned true, or no fallback is set, a remote exception in the
                    // reply is rethrown here. Otherwise the call is handed to the fallback with
                    // the same status.
                    if (res || PasskeyCallbackStub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    PasskeyCallbackStub.getDefaultImpl().onStatus(status);

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
