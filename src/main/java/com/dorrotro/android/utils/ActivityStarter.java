package com.dorrotro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts an activity from a worker thread and blocks that thread until the started activity hands
 * back its result with setResult. The request travels as an id extra of the launch intent.
 */
public class ActivityStarter {
    private static final String TAG = "ActivityStarter";
    private static final String EXTRA_REQUEST_ID = "com.dorrotro.android.utils.ActivityStarter.REQUEST_ID";
    private static final AtomicInteger sNextId = new AtomicInteger(1);
    private static final Map<Integer, Request> sRequests = new ConcurrentHashMap<>();

    private static class Request {
        final CountDownLatch done = new CountDownLatch(1);
        final Object incomingData;
        volatile Object result;

        Request(Object incomingData) {
            this.incomingData = incomingData;
        }
    }

    /**
     * Must not run on the main thread, which the started activity needs. Returns the object the
     * activity passed to setResult, or null if it gave none or the wait was interrupted.
     */
    public static Object startActivityForResult(Context context, Intent intent, Object incomingData, int flags) {
        int id = sNextId.getAndIncrement();
        Request request = new Request(incomingData);
        sRequests.put(id, request);
        intent.putExtra(EXTRA_REQUEST_ID, id);
        intent.addFlags(flags);
        try {
            context.startActivity(intent);
            request.done.await();
        } catch (InterruptedException e) {
            Logger.e(TAG, "Interrupted while waiting for " + intent.getComponent(), e);
        } finally {
            sRequests.remove(id);
        }
        return request.result;
    }

    /**
     * Returns false when the intent belongs to no pending request, for example when the activity
     * is recreated after its caller has gone; the activity should then finish.
     */
    public static boolean setActivity(Activity activity, Intent intent) {
        return find(intent) != null;
    }

    public static Object getIncomingData(Intent intent) {
        Request request = find(intent);
        return request == null ? null : request.incomingData;
    }

    /**
     * The first result wins and wakes the caller; later calls for the same request do nothing.
     */
    public static synchronized void setResult(Intent intent, Object result) {
        Request request = find(intent);
        if (request != null && request.done.getCount() > 0) {
            request.result = result;
            request.done.countDown();
        }
    }

    private static Request find(Intent intent) {
        return intent == null ? null : sRequests.get(intent.getIntExtra(EXTRA_REQUEST_ID, 0));
    }
}
