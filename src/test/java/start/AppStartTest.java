package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import com.dorrotro.android.uaf.framework.service.EulaDialogActivity;
import com.dorrotro.mfac.service.resources.R;
import com.garletra.android.framework.service.EulaManager;
import com.garletra.android.framework.service.Fido;
import com.garletra.android.framework.ui.AsmListAdapter;
import com.garletra.android.framework.ui.MainActivity;
import fido.FidoService;
import fido.daemon.AidlDaemonManager;
import fido.facet.FacetIdsValidator;
import standin.tee.SecureElementDaemon;

import java.time.Duration;
import standin.Binders;

/**
 * The app's start, as Android does it: Robolectric creates the manifest's Application. Also the
 * README's start command, which prints what the start set up and what the settings screen shows.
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

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    @Test
    public void startOpensTheSettingsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fido and EulaManager keep the context of the first Application; each test has its own
        ReflectionHelpers.setStaticField(Fido.class, "mFido", null);
        Fido.init(app);
        ReflectionHelpers.setStaticField(EulaManager.class, "eulaPrefs", app.getSharedPreferences("EULAPrefs", 0));
        // the device stand-ins: the secure-element daemon and the authenticator it reports
        ShadowSystemProperties.override("persist.vendor.sys.pay.fido", "4D4D#0001:01");
        Binders.register(AidlDaemonManager.serviceName, FidoService.class, FidoService.DESCRIPTOR, new SecureElementDaemon());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c")};

        Intent intent = new Intent("android.intent.action.DisplaySettings");
        String screen = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), screen);
        MainActivity settings = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("Settings screen: " + screen);

        Intent eula = null;
        for (int i = 0; i < 500 && eula == null; i++) {
            idle();
            eula = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(EulaDialogActivity.class.getName(), eula.getComponent().getClassName());
        System.out.println("  EULA dialog shown; the user agrees");
        Robolectric.buildActivity(EulaDialogActivity.class, eula).setup().get()
                .findViewById(com.xiaomi.fido.R.id.eula_agree).performClick();
        ListAdapter list = ((ListView) settings.findViewById(android.R.id.list)).getAdapter();
        // the list is filled in three passes
        for (int i = 0; i < 500 && ((Integer) ReflectionHelpers.getStaticField(AsmListAdapter.class, "refreshCount") < 3
                || !EulaManager.isEluaAgreed()); i++) {
            idle();
        }
        assertEquals(1, list.getCount());

        TabHost tabs = settings.findViewById(android.R.id.tabhost);
        System.out.println("  tab " + tabs.getCurrentTabTag());
        System.out.println("  " + ((TextView) settings.findViewById(R.id.dorrotro_auth)).getText() + ": "
                + (((Switch) settings.findViewById(R.id.tb_onoff)).isChecked() ? "on" : "off"));
        System.out.println("  " + ((TextView) settings.findViewById(R.id.auth_methods_txt)).getText() + ":");
        for (int i = 0; i < list.getCount(); i++) {
            TextView row = list.getView(i, null, null).findViewById(R.id.tv_tmname);
            System.out.println("    " + row.getText());
        }
        System.out.println("  [" + ((TextView) settings.findViewById(R.id.bt_clearall)).getText() + "]");
        settings.switchTab(1);
        System.out.println("  tab " + tabs.getCurrentTabTag() + ": " + ((TextView) settings.findViewById(R.id.tv_version)).getText() + ", "
                + ((TextView) settings.findViewById(R.id.dorrotro_about_url)).getText() + ", "
                + ((TextView) settings.findViewById(R.id.online_help_url)).getText());
    }
}
