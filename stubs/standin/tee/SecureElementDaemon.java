/*
 * Stand-in for the device's secure-element daemon that the app reaches as the binder service
 * fido.FidoService ("<descriptor>/default"). Register it where the app looks it up, under the
 * interface descriptor the app asks for:
 *   ShadowServiceManager.addBinderService(AidlDaemonManager.serviceName, FidoService.class, daemon);
 *   ((Binder) ServiceManager.getService(AidlDaemonManager.serviceName))
 *           .attachInterface(daemon, FidoService.DESCRIPTOR);
 * UAF authenticator commands go to UafTa, FIDO2 authenticator commands to Fido2Ta.
 */
package standin.tee;

import android.os.Binder;
import android.os.IBinder;

import java.util.Arrays;

import fido.FidoService;

public class SecureElementDaemon extends Binder implements FidoService {
    private final UafTa uafTa = new UafTa();
    public final Fido2Ta fido2Ta = new Fido2Ta();

    public SecureElementDaemon() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * A UAF command starts with its little-endian tag 0x34xx, so its second byte is 0x34. FIDO2
     * commands start with the authenticator type and the command byte.
     */
    @Override
    public byte[] execute(byte[] input, int length) {
        byte[] request = Arrays.copyOf(input, length);
        if (request.length >= 4 && request[1] == 0x34) {
            return uafTa.process(request);
        }
        return fido2Ta.execute(request);
    }

    // The app calls only execute.

    @Override
    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getToken() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compare(String first, String second) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getStatus() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int process(byte[] input, int param) {
        throw new UnsupportedOperationException();
    }
}
