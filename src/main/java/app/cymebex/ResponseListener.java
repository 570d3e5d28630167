/*
 * Gives binder plumbing for a ResponseListener that receives one Intent result. The other stubs
 * here turn incoming binders into listeners through asInterface. ResponseListenerProxy writes the
 * token, a null flag and the Intent, then transacts with code 1. ResponseListenerStub.onTransact
 * reverses those steps, calls onResult and writes a no-exception reply. The proxy can fall back to
 * a static default implementation when the remote side does not handle the code.
 */
package app.cymebex;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResponseListener extends IInterface {
    void onResult(Intent intent) throws RemoteException;

    abstract class ResponseListenerStub extends Binder implements ResponseListener {
        public ResponseListenerStub() {
            attachInterface(this, "org.fidoalliance.aidl.IFIDOResponseListener");
        }

        public static ResponseListener getDefaultImpl() {
            return ResponseListenerProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Null gives null. A same-process listener is returned directly, so its onResult runs
         * without parceling, and anything else gets a new proxy.
         */
        public static ResponseListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iv = binder.queryLocalInterface("org.fidoalliance.aidl.IFIDOResponseListener");
            if (iv != null && (iv instanceof ResponseListener)) {
                return (ResponseListener) iv;
            }
            return new ResponseListenerProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("org.fidoalliance.aidl.IFIDOResponseListener");

                Intent arg0 = null;
                // A flag of zero yields a null Intent, which is passed to onResult as null.
                if ((data.readInt() != 0)) {
                    arg0 = Intent.CREATOR.createFromParcel(data);
                }

                this.onResult(arg0);
                // Written after onResult returns, so a caller waiting on the reply sees completion
                // only after the listener has run.
                reply.writeNoException();

                return true;
            } else if (code == 1598968902) {
                reply.writeString("org.fidoalliance.aidl.IFIDOResponseListener");
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        public static class ResponseListenerProxy implements ResponseListener {
            /**
             * Static and shared by every proxy. It is consulted only when transact returns false.
             */
            public static ResponseListener sDefaultImpl;
            public IBinder remote;

            public ResponseListenerProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.fidoalliance.aidl.IFIDOResponseListener");
                    // The flag int lets the receiver tell a null Intent apart from a real one. For
                    // example, a null argument writes just 0 after the token.
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean res = this.remote.transact(1, data, reply, 0);
                    // The fallback runs only when transact reports the code as unhandled and a
                    // default is set. In every other case the reply is checked and any remote
                    // exception is rethrown.
                    if (!res && ResponseListenerStub.getDefaultImpl() != null) {
                        ResponseListenerStub.getDefaultImpl().onResult(intent);
                        return;
                    }
                    reply.readException();
                } finally {
                    // Parcels are pooled, so both are recycled whatever path the call takes.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
