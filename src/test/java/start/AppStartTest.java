package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.context.AppContextHolder;
import app.credential.TeeConnector;
import app.reset.SysPropReset;
import com.xiaomi.fido2.MiFidoApplication;
import core.AppContext;
import fido.facet.FacetIdsValidator;

/**
 * The app's start, as Android does it: Robolectric creates the manifest's Application. Also the
 * README's start command, which prints what the start set up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpTheApplication() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MiFidoApplication);
        assertSame(app, AppContextHolder.getContext());
        assertSame(app, AppContext.get());
        assertTrue(AppContext.getTeeConnector() instanceof TeeConnector);
        SysPropReset reset = (SysPropReset) AppContext.getAuthenticatorReset();
        assertEquals("persist.sys.pay.fido2reset", reset.propName);
        assertNotNull(AppContext.getScheduler());
        assertNotNull(FacetIdsValidator.getInstance().getConfig());

        System.out.println("Application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        System.out.println("Secure element connector: " + AppContext.getTeeConnector().getClass().getName());
        System.out.println("Reset strategy: " + reset.getClass().getSimpleName() + " on " + reset.propName);
        System.out.println("Facet check: " + FacetIdsValidator.getInstance().getConfig().getClass().getName());
    }

    @Test
    public void aResetFlagIsConsumedAtLaunch() {
        ShadowSystemProperties.override("persist.sys.pay.fido2reset", "1");
        MiFidoApplication app = new MiFidoApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        assertEquals("0", SystemProperties.get("persist.sys.pay.fido2reset"));
    }
}
