package com.dorrotro.android.fido.asm.implementation.asmcore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import app.context.AppContextHolder;
import fido.FidoService;
import fido.daemon.AidlDaemonManager;
import standin.tee.SecureElementDaemon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import standin.Binders;

/** The ASM in process, as the UAF client calls it; the client's tests run its requests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsmLocalAgentTest {

    @Test
    public void rejectsARequestWithoutVersion() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.attach(app);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c")};
        ShadowSystemProperties.override("persist.vendor.sys.pay.fido", "4D4D#0002:01");
        Binders.register(AidlDaemonManager.serviceName, FidoService.class, FidoService.DESCRIPTOR, new SecureElementDaemon());

        AsmLocalAgent agent = AsmLocalAgent.instance(app);
        assertEquals("{\"statusCode\":1}", agent.process(app, "{\"requestType\":\"GetInfo\"}"));
    }
}
