/*
 * Bound service whose binder runs a request carried in an Intent through a PrivilegedClient and
 * sends the resulting Intent back to the caller's ResponseListener. For each execute call,
 * ClientManager supplies a client for the request, and a completion listener is attached that
 * forwards the result through notifyCompleted. The client is then started with this service, which
 * also implements PrivilegedClient.CallingAppChecker. Apart from calling super, the lifecycle
 * overrides only log.
 */
package com.garletra.fido2.ui;

import app.cymebex.PrivilegedOperation;
import app.cymebex.ResponseListener;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import fido.client.api.ClientManager;
import fido.client.api.PrivilegedClient;

import webauthn.BaseRequest;

import app.util.Logger2;

public class Fido2PrivilegedService extends Service implements PrivilegedClient.CallingAppChecker {
    private static final String TAG = "Fido2PrivilegedService";

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.info(TAG, "onBind");
        return new PrivilegedServiceStub();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.info(TAG, "onCreate " + this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, "onCreate " + this);
    }

    @Override
    public boolean onCheckCallingApp(String origin, BaseRequest base) {

        return true;
    }

    public class PrivilegedServiceStub extends PrivilegedOperation.PrivilegedStub {

        /**
         * Catches every Exception from onResult, so a dead caller or a listener error is logged
         * and never thrown back into the client's completion path.
         */
        public static void notifyCompleted(ResponseListener listener, Intent result) {
            Logger2.info(TAG, "onCompleted");
            try {
                listener.onResult(result);
            } catch (Exception e) {
                Logger2.error(TAG, "onCompleted error", e);
            }
        }

        @Override
        public void execute(Intent request, ResponseListener listener) {
            Logger2.info(TAG, "process start");
            // With either argument null nothing starts and the caller is never answered.
            if (request == null || listener == null) {
                Logger2.error(TAG, "process error by request or listener is null");
                return;
            }
            PrivilegedClient client = ClientManager.getInstance().getPrivilegedClient(Fido2PrivilegedService.this, request);
            // The listener is attached before execute, so it is already in place for any
            // completion the client reports during execute.
            client.addCompletedListener(result -> notifyCompleted(listener, result));
            client.execute(Fido2PrivilegedService.this);
            Logger2.info(TAG, "process end");
        }
    }
}
