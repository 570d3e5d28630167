package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dorrotro.android.client.commlib.ASMCommunicationClientRequest;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.garletra.android.framework.service.Fido;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reaches the ASM activities of other apps (this app's own ASM is the local client's) with
 * startActivityForResult from the UAF client activity, which hands the result to onActivityResult.
 */
public class UAFIntentASMCommunicationClient implements ICommunicationClient {
    public static final String ASM_ACTION = "org.fidoalliance.intent.FIDO_OPERATION";
    private static final String MIME_TYPE = "application/fido.uaf_asm+json";
    private static final String EXTRA_MESSAGE = "message";

    private static final AtomicInteger sRequestCode = new AtomicInteger();
    private static final Map<Integer, ICommunicationClientResponse> sPending =
            new ConcurrentHashMap<Integer, ICommunicationClientResponse>();

    @Override
    public String[] getServiceModuleList(String moduleType) {
        List<String> modules = new ArrayList<String>();
        Intent intent = new Intent(ASM_ACTION).setType(MIME_TYPE);
        for (ResolveInfo info : Fido.Instance().getPackageManager().queryIntentActivities(intent, 0)) {
            if (!info.activityInfo.packageName.equals(Fido.Instance().getPackageName())) {
                modules.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToShortString());
            }
        }
        return modules.toArray(new String[modules.size()]);
    }

    @Override
    public void postRequest(String component, String tcUrl, Object request) {
    }

    @Override
    public long sendRequest(String component, String tcUrl, Object request, ICommunicationClientResponse response) {
        ASMCommunicationClientRequest asmRequest = (ASMCommunicationClientRequest) request;
        final Activity activity = asmRequest.callerActivityContext;
        if (!(activity instanceof UafClientActivity)) {
            response.onError("An intent ASM needs the UAF client activity");
            return 0;
        }
        final int requestCode = sRequestCode.incrementAndGet() & 0xffff;
        sPending.put(requestCode, response);
        final Intent intent = new Intent(ASM_ACTION).setType(MIME_TYPE)
                .setComponent(ComponentName.unflattenFromString(component))
                .putExtra(EXTRA_MESSAGE, asmRequest.sRequest);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
        return requestCode;
    }

    /**
     * Hands an ASM activity's result to the request that started it.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ICommunicationClientResponse response = sPending.remove(requestCode);
        String message = data != null ? data.getStringExtra(EXTRA_MESSAGE) : null;
        if (response == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && message != null) {
            response.onResponse(null, message);
        } else {
            response.onError("ASM activity answered " + resultCode);
        }
    }

    @Override
    public void removeRequest(long id) {
        sPending.remove((int) id);
    }

    @Override
    public void waitForResponse(long timeOutMSec) {
    }
}
