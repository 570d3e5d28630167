package sellalin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side: receives a callback binder and hands it to setCallback.
 */
public interface SellaLinService extends IInterface {
    void setCallback(SellaLinCallback callback);

    public static abstract class Stub extends Binder implements SellaLinService {
        public Stub() {
            attachInterface(this, "androidx.core.app.sellalin.ISellaLinBackportService");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The binder is wrapped by asInterface, so a null binder reaches setCallback as null.
            // No reply is written.
            if (code == 1) {
                data.enforceInterface("androidx.core.app.sellalin.ISellaLinBackportService");
                setCallback(SellaLinCallback.Stub.asInterface(data.readStrongBinder()));
                return true;
            } else if (code == 1598968902) {
                reply.writeString("androidx.core.app.sellalin.ISellaLinBackportService");
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
