/*
 * At process start, attaches the application to FidoSetup and then, through init, logs and calls
 * FidoSetup.initFido1Settings, in that order.
 */
package com.xiaomi.fido1;

import android.app.Application;

import logging.LogUtil;
import setup.FidoSetup;

public class MiFidoApplication extends Application {

    private static final String TAG = "MiFidoApplication";

    private void init() {
        LogUtil.e(TAG, "initFido1Settings>>>");
        FidoSetup.initFido1Settings();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FidoSetup.attach(this);
        /**
         *  Initial FIDO
         */
        init();
    }
}
