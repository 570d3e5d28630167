/*
 * Sends a request byte array to a daemon service over AIDL and returns its reply, or null.
 * getFidoService builds the service proxy from a binder that getBinderService fetches by name, and
 * it keeps the proxy in a field. Later execute calls reuse that proxy, so the reflective lookup
 * runs only until one lookup succeeds.
 */
package fido.daemon;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import fido.FidoService;

import java.lang.reflect.InvocationTargetException;

public class AidlDaemonManager extends FidoDaemonManager {

  /**
   * The lookup name is the interface descriptor followed by the "/default" instance suffix.
   */
  public static  String serviceName =
      FidoService.DESCRIPTOR + "/default";
  public FidoService fidoService = null;
  public IBinder binder=null;
    @Override
    public byte[]  execute(byte[] request, int length){
      Log.e("FidoDaemonManager-aidl", "execute in public class FidoDaemonManager ");
      try {
        Log.e("FidoDaemonManager-aidl", "getIFidoServiceNativeService().execute");
        FidoService service = getFidoService();
        if (service == null) {
          return null;
        }
        // A RemoteException from this call is caught below, so callers get null both when the
        // service is missing and when the call fails.
        byte[] response = service.execute(request, length);
        Log.e("FidoDaemonManager-aidl", "response in execute: "+response);
        return response;
      } catch (RemoteException remoteException) {
        remoteException.printStackTrace();
      }
      return null;
    }
  
  public final FidoService getFidoService() {
    // A null proxy is not kept, so each later call repeats the lookup until one succeeds.
    if (fidoService == null) {
      binder=getBinderService(serviceName);
      fidoService = FidoService.Stub.asInterface(binder);
      if (fidoService == null) {
        Log.e("FidoDaemonManager-aidl",
            "Getting IFidoService AIDL daemon interface failed!");
      } else {
        Log.d("FidoDaemonManager-aidl",
            "IFidoService AIDL daemon interface is binded!");
      }
    }
    return fidoService;
  }
  public IBinder getBinderService(String name) {
    try {
      // ServiceManager is hidden API, reached through reflection
      Class<?> clazz = Class.forName("android.os.ServiceManager");
      // getService is static, so the receiver passed to invoke is null. The result is also stored
      // in the binder field.
      binder = (IBinder) clazz.getDeclaredMethod("getService", new Class[]{String.class}).invoke(null, new Object[]{name});
    } catch (ClassNotFoundException e) {
      // If the class is missing, the stack trace is printed and the method returns whatever the
      // binder field already held. The other reflection failures become unchecked exceptions.
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
    return binder;
  }
}
