/*
 * Sends a request byte array to a daemon service over hwbinder and returns its reply bytes, or
 * null. execute looks up the service binder by name when none is held. It writes a parcel with the
 * interface token, the bytes as an int8 vector and the vector's length, sends transaction 1, and
 * reads an int8 vector back. A RemoteException clears the held binder, so the next call looks it
 * up again.
 */
package fido.daemon;

import android.os.HwBinder;
import android.os.HwBlob;
import android.os.HwParcel;
import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Slog;

import java.util.ArrayList;
import java.util.Arrays;

public class HidlDaemonManager extends FidoDaemonManager {
    public static final String logTag = "c";
    public IHwBinder hidlBinder;
    public static int transactCode = 1;
    public static String hidlServiceName = "vendor.xiaomi.hardware.mfidoca@1.0::IFidoService";
    public static String interfaceDescriptor = "vendor.xiaomi.hardware.mfidoca@1.0::IFidoService";

    @Override
    public byte[] execute(byte[] request, int length) {
        HwParcel hwParcel = new HwParcel();
        try {
            // The service binder is looked up once and reused on later calls until a call fails.
            if (hidlBinder == null) {
                hidlBinder = HwBinder.getService(hidlServiceName, "default");
            }
            if (hidlBinder != null) {

                HwParcel hwRequest = new HwParcel();
                hwRequest.writeInterfaceToken(interfaceDescriptor);
                Byte[] wrappedRequest = HwBlob.wrapArray(request);
                ArrayList<Byte> arrayListRequest = new ArrayList<Byte>(Arrays.asList(wrappedRequest));
                hwRequest.writeInt8Vector(arrayListRequest);
                // The count written here is the size of the wrapped list, which equals
                // request.length.
                hwRequest.writeInt32(arrayListRequest.size());
                hidlBinder.transact(transactCode, hwRequest, hwParcel, 0);
                hwParcel.verifySuccess();
                hwRequest.releaseTemporaryStorage();
                ArrayList<Byte> arrayListResponse = hwParcel.readInt8Vector();
                // The boxed response list is copied into a primitive array one element at a time.
                byte[] arrayResponse = new byte[arrayListResponse.size()];
                for (int i = 0; i < arrayListResponse.size(); i++) {
                    arrayResponse[i] = arrayListResponse.get(i);
                }
                return arrayResponse;
            }
        } catch (RemoteException ex) {
            Slog.e(logTag, "transact failed. " + ex);
            hidlBinder = null;
        } finally {
            // The reply parcel is released on every path, including the null returns.
            hwParcel.release();
        }
        Slog.e(logTag, "execute, android O. return null");
        return null;
    }
}
