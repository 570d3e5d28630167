/*
 * Calls a vendor FIDO daemon over Binder using reflection only, so no compile-time dependency on
 * its interface is needed. execute first makes sure a proxy is cached: it looks the service up by
 * name, turns the binder into a proxy through the Stub's asInterface, and links a death recipient
 * that clears the cache when the service dies. It then invokes the proxy's execute(byte[])
 * reflectively and returns the reply. When the service is missing, the call fails or the reply is
 * null, it returns null.
 */
package android.vendor.fido;

import android.os.IBinder;
import android.os.ServiceManager;

import com.dorrotro.android.utils.Logger;

import java.lang.reflect.Method;

public class FidoDaemonManager implements IBinder.DeathRecipient {

    private static final String TAG = FidoDaemonManager.class.getSimpleName();
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private volatile static FidoDaemonManager instance = null;
    /**
     * Proxy shared by all callers; null means the next execute looks the service up again.
     */
    private static Object sFidoca;

    // Drops the cached proxy when the AIDL service dies so it is fetched again on next use
    private static class AidlDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            Logger.e(TAG, "aidl sFidoca hal died, reset hal proxy!");
            sFidoca = null;
        }
    }

    private Object lockObject = new Object();

    private FidoDaemonManager() {
    }

    public static FidoDaemonManager getInstance() {
        if (instance == null) {
            synchronized (FidoDaemonManager.class)  {
                if (instance == null) {
                    instance = new FidoDaemonManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing while a proxy is cached. If linkToDeath throws after the proxy was stored, the
     * generic catch clears it again, so no proxy stays cached without a death link.
     */
    private static void getFidoDaemon() {
        // check sFidoca
        if (sFidoca != null) {
            return;
        }
        try {
            // get AIDL
            Class<?> stub = Class.forName("vendor.oplus.hardware.fido.fidoca.IFidoDaemon$Stub");
            Method asInterface = stub.getMethod("asInterface", IBinder.class);
            IBinder binder = ServiceManager.getService("vendor.oplus.hardware.fido.fidoca.IFidoDaemon/default");
            if (binder != null) {
                sFidoca = asInterface.invoke(stub,binder);
                binder.linkToDeath(new AidlDeathRecipient(),0);
            }
        } catch (ClassNotFoundException classNotFoundException) {
            Logger.e(TAG, "getting aidl service failed");
        } catch (Exception e) {
            Logger.e(TAG, "getting hal service failed");
            sFidoca = null;
        }
    }

    public byte[] execute(byte[] data) {
        getFidoDaemon();
        Logger.d(TAG, "fido service execute");
        if (sFidoca == null) {
            Logger.e(TAG, "execute: no fidoca!");
            return null;
        }
        try {
            String interfaceName;
            interfaceName = "vendor.oplus.hardware.fido.fidoca.IFidoDaemon"; // aidl
            Class<?> cls = Class.forName(interfaceName);
            // The method is resolved on the interface, so any proxy class that implements it can
            // be invoked.
            Method method = cls.getMethod("execute", new Class[]{byte[].class});
            Object resultfido = method.invoke(sFidoca, new Object[]{data});
            byte[] resultStr;
            if (resultfido != null) {
                Logger.d(TAG, "execute success");
                resultStr = (byte[]) resultfido;
                return resultStr;
            }
        } catch (Exception e) {
            Logger.e(TAG, "execute failed", e);
        }
        return null;
    }

    /**
     * Only logs; the death link registers AidlDeathRecipient, not this object.
     */
    @Override
    public void binderDied() {
        Logger.w(TAG, "fido service disconnect");
    }
}
