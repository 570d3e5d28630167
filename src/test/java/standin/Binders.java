package standin;

import android.os.Binder;
import android.os.IInterface;
import android.os.ServiceManager;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Registers a binder stand-in under the service name the app looks up. Robolectric keys the binder
 * by the interface's class name, so the app's own descriptor is attached to it too.
 */
public final class Binders {
    private Binders() {
    }

    public static <T extends Binder & IInterface> T register(String name, Class<? extends IInterface> iface,
            String descriptor, T binder) {
        ShadowServiceManager.addBinderService(name, iface, binder);
        ((Binder) ServiceManager.getService(name)).attachInterface(binder, descriptor);
        return binder;
    }
}
