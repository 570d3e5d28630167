/*
 * Receives passkey create, export and delete requests on the IFIDOPasskey descriptor. Each request
 * carries a list of strings and a callback binder. Create and delete take a PasskeyCallback, and
 * export takes a PasskeyExportCallback. onTransact verifies the token, decodes the list and the
 * callback, and dispatches to the abstract method, so results flow back only through the callback.
 */
package app.cymebex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface PasskeyService extends IInterface {
    void createPasskeys(List<String> passkeyTokens, PasskeyCallback callback);

    void exportPasskeys(List<String> passkeyTokens, PasskeyExportCallback callback);

    void deletePasskeys(List<String> passkeyTokens, PasskeyCallback callback);


    public static abstract class PasskeyServiceStub extends Binder implements PasskeyService {
        public static final String DESCRIPTOR = "org.fidoalliance.aidl.IFIDOPasskey";
        /**
         * The codes are 1 for create, 2 for export and 3 for delete. A caller must send the same
         * numbers.
         */
        static final int createPasskeysCall = 1;
        static final int deletePasskeysCall = 3;
        static final int exportPasskeysCall = 2;

        public PasskeyServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case createPasskeysCall:
                    data.enforceInterface(DESCRIPTOR);
                    // The list is read before the callback binder, so the sender must write them
                    // in that order. The callback becomes a local object or a proxy through
                    // PasskeyCallbackStub.asInterface.
                    this.createPasskeys(data.createStringArrayList(), PasskeyCallback.PasskeyCallbackStub.asInterface(data.readStrongBinder()));
                    return true;
                case exportPasskeysCall:
                    data.enforceInterface(DESCRIPTOR);
                    this.exportPasskeys(data.createStringArrayList(), PasskeyExportCallback.PasskeyExportStub.asInterface(data.readStrongBinder()));
                    return true;
                case deletePasskeysCall:
                    data.enforceInterface(DESCRIPTOR);
                    this.deletePasskeys(data.createStringArrayList(), PasskeyCallback.PasskeyCallbackStub.asInterface(data.readStrongBinder()));
                    return true;
                // Answers the descriptor query with the interface name.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
