/*
 * Finds services that answer the FIDO operation action with the UAF ASM MIME type, binds each, and
 * caches their binder interfaces keyed by "package,class". getServiceModuleList starts the binds
 * and blocks until each started bind reports through onServiceConnected or 30 seconds pass, then
 * returns the cached keys. sendRequest looks up a key and sends the request string in the intent
 * extra "message". The reply's "message" string goes to the caller's callback, or null when no
 * service is available. The map is guarded by this object's monitor because connection callbacks
 * write to it while lookups read it.
 */
package com.dorrotro.android.uaf.framework.service;

import app.cymebex.UafOperation;
import app.cymebex.UafResponseListener;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.garletra.android.framework.service.Fido;
import com.dorrotro.android.utils.Logger;
import com.dorrotro.android.client.commlib.ASMCommunicationClientRequest;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class UAFServiceASMCommunicationClient implements ServiceConnection, ICommunicationClient
{
    private static final String TAG = UAFServiceASMCommunicationClient.class.getSimpleName();
    private static final String MIME_TYPE = "application/fido.uaf_asm+json";
    public static final String SERVICE_ACTION = "org.fidoalliance.aidl.FIDO_OPERATION";

    /**
     * Recreated with zero permits on each getServiceModuleList call, and each onServiceConnected
     * adds one permit.
     */
    private Semaphore mServiceLock = null;
    /**
     * Keys have the form "package,serviceClass", built the same way in discovery and in the
     * connection callbacks.
     */
    private Map<String, UafOperation> mAsmServiceMap = null;

    public UAFServiceASMCommunicationClient()
    {
        mAsmServiceMap = new HashMap<>();
    }

    private synchronized UafOperation getService(String component)
    {
        UafOperation service = mAsmServiceMap.get(component);

        if (service != null)
        {
            // A cached binder whose process has died is dropped and null is returned, so discovery
            // binds the service again and sendRequest reports no service.
            if (!service.asBinder().pingBinder())
            {
                mAsmServiceMap.remove(component);
                service = null;
            }
        }

        return service;
    }

    private boolean isValidService(ResolveInfo info)
    {
        boolean result = true;

        return result;
    }

    @Override
    public String[] getServiceModuleList(String moduleType)
    {
        int count = 0;

        mServiceLock = new Semaphore(0, false);

        PackageManager packageManager = Fido.Instance().getApplicationContext().getPackageManager();

        Intent intent = new Intent();

        intent.setAction(SERVICE_ACTION);
        intent.setType(MIME_TYPE);

        List<ResolveInfo> serviceList = packageManager.queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);

        for (ResolveInfo info : serviceList)
        {
            // Must match the ID built in onServiceConnected from the ComponentName, or a connected
            // service would never be recognised as cached.
            String asmID = info.serviceInfo.packageName + "," + info.serviceInfo.name;

            // Services that are already cached and alive are skipped, so count holds only the new
            // binds that are awaited.
            if ((getService(asmID) == null) && (isValidService(info)))
            {
                // Narrows the shared intent to this service's package before binding, and each
                // pass overwrites the previous package.
                intent.setPackage(info.serviceInfo.applicationInfo.packageName);

                try
                {
                    if (Fido.Instance().bindService(intent, this, 1))
                    {
                        // Only binds reported as started are counted, because a failed bind never
                        // calls back and would leave the wait running until the timeout.
                        count++;
                    }
                } catch (Exception ex)
                {
                    Logger.e(TAG, "there are error for connecting asm by service", ex);
                }
            }
        }

        try
        {
            // Waits for count permits. With two binds started and one never connecting, this
            // returns after 30 seconds with whatever is cached. With count 0 it returns at once.
            mServiceLock.tryAcquire(count, 30, TimeUnit.SECONDS);
        } catch (InterruptedException ex)
        {
            Logger.e(TAG, "Error while acquiring service lock " , ex);
            // Set interrupt flag again
            Thread.currentThread().interrupt();
        }

        synchronized (this)
        {
            Logger.i(TAG, "UAF AIDL ASM list: " + mAsmServiceMap.keySet());
            // Returns every cached ID, including services bound during earlier calls.
            return mAsmServiceMap.keySet().toArray(new String[mAsmServiceMap.size()]);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        String asmID = name.getPackageName() + "," + name.getClassName();
        Logger.i(TAG, "Connected to remote ASM service " + asmID);

        synchronized (this)
        {
            mAsmServiceMap.put(asmID, UafOperation.UafOperationStub.asInterface(service));
        }

        // Released outside the lock, one permit per connection, to wake the waiting discovery.
        mServiceLock.release();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        String asmID = name.getPackageName() + "," + name.getClassName();
        boolean noServicesLeft;

        synchronized (this)
        {
            mAsmServiceMap.remove(asmID);
            noServicesLeft = mAsmServiceMap.isEmpty();
        }

        if (noServicesLeft)
        {
            // One connection object is used for every bind, so it is unbound only once the last
            // cached service has disconnected.
            Fido.Instance().unbindService(this);
        }
    }

    @Override
    public void postRequest(String component, String tcUrl, Object request)
    {
    }

    @Override
    public long sendRequest(String component, String tcUrl, Object request, final ICommunicationClientResponse paramICommunicationClientResponse)
    {
        Logger.i(TAG, "Sending request to remote ASM service " + component);

        // The request must be an ASMCommunicationClientRequest, and its sRequest string is what
        // gets sent.
        ASMCommunicationClientRequest logRequest = (ASMCommunicationClientRequest)request;
        try
        {
            UafOperation service = getService(component);
            if (service != null)
            {
                Intent intent = new Intent();
                intent.putExtra("message", logRequest.sRequest);
                // The reply arrives later through the binder stub, not as the return value of this
                // call.
                service.process(intent, new UafResponseListener.UafResponseStub()
                {
                    @Override
                    public void onResult(Intent intent) throws RemoteException
                    {
                        String response = intent.getStringExtra("message");
                        paramICommunicationClientResponse.onResponse(null, response);
                    }
                });
            }
            else
            {
                // A null response tells the caller that no live service exists for this component.
                paramICommunicationClientResponse.onResponse(null, null);
            }
        } catch (RemoteException e)
        {
            Logger.e(TAG, "Failed to connect to remote service.", e);
            paramICommunicationClientResponse.onResponse(null, null);
        }

        // Always returns 0.
        return 0;
    }

    @Override
    public void removeRequest(long id)
    {
    }

    @Override
    public void waitForResponse(long timeOutMSec)
    {
    }
}
