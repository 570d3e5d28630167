/*
 * Binds to a remote credential service and forwards key imports to it. bindFidoService blocks the
 * caller on a one-shot latch until onServiceConnected stores the interface and counts the latch
 * down, or until ten seconds pass. The service field is the state shared by all of these methods:
 * the callbacks set or clear it, and disconnect, binding death and recycle null it. importKeys
 * binds on demand, so callers need not bind first, while recycle unbinds and makes the next call
 * bind again.
 */
package app.credential;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import aidl.ICredentialPassService;
import app.context.AppContextHolder;
import app.util.Logger2;

public class CredentialPassProxy implements ServiceConnection {
    private static final String TAG = "CredentialPassProxy";
    /**
     * A new latch is created on each bind attempt, and onServiceConnected counts down whichever
     * latch is current.
     */
    public CountDownLatch connectLatch;
    public ICredentialPassService service;

    /**
     * Returns true at once while a binding is held. Otherwise the result is whether the service
     * field was set after the wait, not whether the wait timed out.
     */
    public final synchronized boolean bindFidoService() {
        if (this.service != null) {
            Logger2.log(TAG, "bindFidoService>>>has bind");
            return true;
        }
        this.connectLatch = new CountDownLatch(1);
        Context context = AppContextHolder.getContext();
        boolean bindServiceSuc = context.bindService(buildIntent(), this, Context.BIND_AUTO_CREATE);
        Logger2.log(TAG, "execute>>>bindServiceSuc=" + bindServiceSuc);
        if (!bindServiceSuc) {
            Logger2.log(TAG, "bindFidoService>>>bind service false");
            return false;
        }
        try {
            this.connectLatch.await(10, TimeUnit.SECONDS);
            return this.service != null;
        } catch (InterruptedException e) {
            Logger2.log(TAG, "bindFidoService>>>wait bind fido2 client err:" + e);
            return false;
        }
    }

    public final Intent buildIntent() {
        Intent intent = new Intent("com.miui.credential.CREDENTIAL_PASS");
        intent.setPackage("com.miui.contentcatcher");
        return intent;
    }

    /**
     * Makes no remote call for a null or empty list or when binding fails. A RemoteException is
     * logged and swallowed.
     */
    public final void importKeys(byte type, List<String> list) {
        Logger2.log(TAG, "importKeys>>>credentialIds=" + list);
        if (list == null || list.size() == 0 || !bindFidoService()) {
            return;
        }
        try {
            service.importKeys(type, list);
        } catch (RemoteException e) {
            Logger2.log(TAG, "importKeys>>>");
        }
    }

    public void recycle() {
        Logger2.log(TAG, "recycle>>>");
        Context context = AppContextHolder.getContext();
        context.unbindService(this);
        // Clearing the field stops the next bindFidoService call from taking its early return.
        this.service = null;
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        Logger2.log(TAG, "onBindingDied>>>");
        this.service = null;
    }

    @Override
    public final void onNullBinding(ComponentName componentName) {
        Logger2.log(TAG, "onNullBinding>>>");
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // This is set before countDown so the waiting thread sees a non-null service.
        this.service = ICredentialPassService.Stub.asInterface(iBinder);
        this.connectLatch.countDown();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        Logger2.log(TAG, "onServiceDisconnected>>>");
        this.service = null;
    }
}
