package fido;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface whose descriptor is built by turning each '$' in the name into '.'. Stub and
 * Proxy must use this same string, or the interface token check rejects the call.
 */
public interface FidoService extends IInterface {
    public static final String DESCRIPTOR = "vendor$xiaomi$hardware$mfidoca$IFidoService".replace('$', '.');

    byte[] execute(byte[] input, int param) throws RemoteException;

    String getDescription();

    String getToken();

    int getVersion();

    int compare(String first, String second);

    int getStatus();

    int process(byte[] input, int param);

    public static abstract class Stub extends Binder implements FidoService {
        public Stub() {
            // Marks the binder as VINTF-stable before it is attached.
            markVintfStability();
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Callers in the same process get the local object; others get a Proxy that marshals each
         * call. A null binder yields null.
         */
        public static FidoService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(FidoService.DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof FidoService)) {
                return new Proxy(binder);
            }
            return (FidoService) localInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = FidoService.DESCRIPTOR;
            // Only codes 1 through 16777215 carry an interface token. The descriptor query below
            // falls outside that range, so the check is skipped for it.
            if (!(code < 1 || code > 16777215)) {
                data.enforceInterface(descriptor);
            }
            // Answers with the bare descriptor and no exception header.
            if (code == 1598968902) {
                reply.writeString(descriptor);
                return true;
            } else if (code != 16777214) {
                if (code != 16777215) {
                    switch (code) {
                        default:
                            return super.onTransact(code, data, reply, flags);
                        // Arguments are read in the order Proxy.execute writes them: byte array,
                        // then int. enforceNoDataAvail rejects any trailing data.
                        case 1:
                            byte[] executeInput = data.createByteArray();
                            int executeParam = data.readInt();
                            data.enforceNoDataAvail();
                            byte[] executeResult = execute(executeInput, executeParam);
                            reply.writeNoException();
                            reply.writeByteArray(executeResult);
                            return true;
                        // Same argument layout as case 1, but the reply is an int.
                        case 2:
                            byte[] processInput = data.createByteArray();
                            int processParam = data.readInt();
                            data.enforceNoDataAvail();
                            int processResult = process(processInput, processParam);
                            reply.writeNoException();
                            reply.writeInt(processResult);
                            return true;
                        case 3:
                            int status = getStatus();
                            reply.writeNoException();
                            reply.writeInt(status);
                            return true;
                        case 4:
                            // Strings are read in call order, first then second.
                            String first = data.readString();
                            String second = data.readString();
                            data.enforceNoDataAvail();
                            int compareResult = compare(first, second);
                            reply.writeNoException();
                            reply.writeInt(compareResult);
                            return true;
                        case 5:
                            String token = getToken();
                            reply.writeNoException();
                            reply.writeString(token);
                            return true;
                    }
                } else {
                    reply.writeNoException();
                    reply.writeInt(getVersion());
                    return true;
                }
            } else {
                reply.writeNoException();
                reply.writeString(getDescription());
                return true;
            }
        }

        public static class Proxy implements FidoService {
            public int cachedVersion = -1;
            public String cachedHash = "-1";
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public byte[] execute(byte[] input, int param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(FidoService.DESCRIPTOR);
                    data.writeByteArray(input);
                    data.writeInt(param);
                    if (this.mRemote.transact(1, data, reply, 0)) {
                        reply.readException();
                        return reply.createByteArray();
                    }
                    throw new RemoteException("Method execute is unimplemented.");
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // The app calls only execute.

            @Override
            public int process(byte[] input, int param) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getStatus() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int compare(String first, String second) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getToken() {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getDescription() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getVersion() {
                throw new UnsupportedOperationException();
            }
        }
    }
}
