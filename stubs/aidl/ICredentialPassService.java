/*
 * Stand-in for the binder interface of the external credential app that hears of new passkeys
 * (that app is not available here): importKeys(type, credentialIds) as transaction 1.
 */
package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ICredentialPassService extends IInterface {
    String DESCRIPTOR = "aidl.ICredentialPassService";

    void importKeys(byte type, List<String> credentialIds) throws RemoteException;

    abstract class Stub extends Binder implements ICredentialPassService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICredentialPassService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICredentialPassService ? (ICredentialPassService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            importKeys(data.readByte(), data.createStringArrayList());
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements ICredentialPassService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void importKeys(byte type, List<String> credentialIds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByte(type);
                    data.writeStringList(credentialIds);
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
