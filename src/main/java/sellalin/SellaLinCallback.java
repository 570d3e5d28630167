package sellalin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface that reports a status change as two flags.
 */
public interface SellaLinCallback extends IInterface {
    void onStatusChanged(boolean first, boolean second);

    public static abstract class Stub extends Binder implements SellaLinCallback {

        public static class Proxy implements SellaLinCallback {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }
        }

        public Stub() {
            attachInterface(this, "androidx.core.app.sellalin.ISellaLinBackportCallback");
        }

        /**
         * Callers in the same process get the local object; others get a Proxy. A null binder
         * yields null.
         */
        public static SellaLinCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("androidx.core.app.sellalin.ISellaLinBackportCallback");
            if (localInterface != null && (localInterface instanceof SellaLinCallback)) {
                return (SellaLinCallback) localInterface;
            }
            return new Proxy(binder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Two ints are read in order, and each nonzero value becomes true. Nothing is written
            // to the reply.
            if (code == 1) {
                data.enforceInterface("androidx.core.app.sellalin.ISellaLinBackportCallback");
                onStatusChanged(data.readInt() != 0, data.readInt() != 0);
                return true;
            } else if (code == 1598968902) {
                reply.writeString("androidx.core.app.sellalin.ISellaLinBackportCallback");
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
