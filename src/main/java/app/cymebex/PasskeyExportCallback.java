/*
 * Carries an export result, a status int plus a list of strings, across a binder.
 * PasskeyExportProxy writes the token, the status and the list in that order and calls transact.
 * PasskeyExportStub.onTransact reads them back in the same order, calls onExport and writes a
 * no-exception reply. asInterface picks between the local object and a new proxy. If the remote
 * side rejects the transaction, a static default implementation can take the call instead.
 */
package app.cymebex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface PasskeyExportCallback extends IInterface {
    void onExport(int status, List<String> exportedPasskeys) throws RemoteException;

    public static abstract class PasskeyExportStub extends Binder implements PasskeyExportCallback {
        public static final String DESCRIPTOR = "org.fidoalliance.aidl.PasskeyExportCallback";
        static final int onExportCall = 1;

        public PasskeyExportStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Null binder gives null. A binder whose local interface is a PasskeyExportCallback is
         * returned as-is, and any other binder gets a new proxy on every call.
         */
        public static PasskeyExportCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
                if (iInterface != null && iInterface instanceof PasskeyExportCallback) {
                    return (PasskeyExportCallback) iInterface;
                }
                return new PasskeyExportProxy(obj);
            }
        }

        public static PasskeyExportCallback getDefaultImpl() {
            return PasskeyExportProxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case onExportCall:
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArrayList reads the list written by writeStringList. A null list
                    // on the sending side arrives here as null.
                    this.onExport(data.readInt(), data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class PasskeyExportProxy implements PasskeyExportCallback {
            /**
             * Shared by all export proxies. It receives the call only when transact reports the
             * code as unhandled.
             */
            public static PasskeyExportCallback sDefaultImpl;
            public IBinder remote;

            public PasskeyExportProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onExport(int status, List<String> opaqueTokens) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    // The list goes after the status, which matches the stub's read order.
                    data.writeStringList(opaqueTokens);
                    boolean res = this.remote.transact(onExportCall, data, reply, 0);
                    // Either transact succeeded or there is no fallback, so any exception the stub
                    // wrote into the reply is rethrown here.
                    if (res || PasskeyExportStub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    PasskeyExportStub.getDefaultImpl().onExport(status, opaqueTokens);
                } finally {

                    // Recycled in finally so the pooled parcels are returned whether the call
                    // succeeds, falls back or throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
