package com.dorrotro.android.uaf.framework.service;

import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Joins the ASM transport clients (keyed LOCAL, INTENT, SERVICE): lists their modules, sends a
 * request to the client that listed the module, and lets the caller wait for that request's answer.
 */
public class ASMCommunicationClientProxy {
    private static final String TAG = ASMCommunicationClientProxy.class.getSimpleName();
    /** The user may take a while at the fingerprint prompt. */
    private static final long RESPONSE_TIMEOUT_SEC = 300;

    private final ConcurrentHashMap<String, ICommunicationClient> mClients;
    private final Map<String, ICommunicationClient> mModules = new ConcurrentHashMap<String, ICommunicationClient>();
    private final Map<String, CountDownLatch> mPending = new ConcurrentHashMap<String, CountDownLatch>();

    public ASMCommunicationClientProxy(ConcurrentHashMap<String, ICommunicationClient> clients) {
        mClients = clients;
    }

    public String[] getServiceModuleList(String type) {
        List<String> modules = new ArrayList<String>();
        for (ICommunicationClient client : mClients.values()) {
            for (String module : client.getServiceModuleList(type)) {
                mModules.put(module, client);
                modules.add(module);
            }
        }
        return modules.toArray(new String[modules.size()]);
    }

    public String sendRequest(String module, String tcUrl, Object request, final ICommunicationClientResponse response) {
        final String id = UUID.randomUUID().toString();
        final CountDownLatch latch = new CountDownLatch(1);
        mPending.put(id, latch);
        ICommunicationClient client = mModules.get(module);
        if (client == null) {
            response.onError("Unknown ASM module " + module);
            latch.countDown();
            return id;
        }
        client.sendRequest(module, tcUrl, request, new ICommunicationClientResponse() {
            @Override
            public void onResponse(String requestId, Object answer) {
                response.onResponse(id, answer);
                latch.countDown();
            }

            @Override
            public void onError(String error) {
                response.onError(error);
                latch.countDown();
            }

            @Override
            public void onRemoveRequest() {
                response.onRemoveRequest();
                latch.countDown();
            }
        });
        return id;
    }

    /**
     * Blocks until the request's answer or error has been handed to its callback, or the timeout.
     */
    public void waitForResponse(String id) {
        CountDownLatch latch = mPending.remove(id);
        try {
            if (latch != null && !latch.await(RESPONSE_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                Logger.e(TAG, "No ASM response for request " + id);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
