/*
 * Application start-up: attaches this application to the context holder ahead of every other
 * initialisation step, then initialises the Fido service. After that it registers a
 * system-property reset and a TEE connector with AppContext and installs the shared task
 * scheduler.
 */
package com.xiaomi.fido2;

import app.reset.SysPropReset;

import miuix.app.Application;
import miuix.autodensity.AutoDensityConfig;

import app.credential.TeeConnector;
import app.context.AppContextHolder;
import core.AppContext;
import app.util.Logger2;
import app.util.TaskScheduler;
import appauth.AppAuthenticationManager;
import com.garletra.android.framework.service.Fido;

public class MiFidoApplication extends Application {
    private static final String TAG = "MiFidoApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.attach(this);
        Fido.init(this);
        init();
    }

    private void init() {
        Logger2.error(TAG,"initFido2Settings>>>");
        AutoDensityConfig.init(MiFidoApplication.this);
        AppContextHolder.initialize();
        // Called only to create the singleton at start-up; the returned instance is discarded.
        AppAuthenticationManager.getInstance();
        AppContext.register(MiFidoApplication.this, new SysPropReset("persist.sys.pay.fido2reset"), new TeeConnector());
        AppContext.setScheduler(TaskScheduler.getScheduler());
    }
}
