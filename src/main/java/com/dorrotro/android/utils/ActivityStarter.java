package com.dorrotro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Starts an activity from a worker thread and blocks that thread until the activity hands back its
 * result with setResult. The request travels as an id extra of the intent; the started activity
 * reads the caller's data with getIncomingData. Never call startActivityForResult on the main thread.
 */
public class ActivityStarter {
    private static final String TAG = ActivityStarter.class.getSimpleName();
    private static final String EXTRA_REQUEST_ID = "com.dorrotro.android.utils.ActivityStarter.REQUEST_ID";
    private static final Map<String, Request> sRequests = new ConcurrentHashMap<String, Request>();

    private static class Request {
        final CountDownLatch done = new CountDownLatch(1);
        final Object incomingData;
        Object result;

        Request(Object incomingData) {
            this.incomingData = incomingData;
        }
    }

    private static Request find(Intent intent) {
        String id = intent != null ? intent.getStringExtra(EXTRA_REQUEST_ID) : null;
        return id != null ? sRequests.get(id) : null;
    }

    public static Object startActivityForResult(final Context context, final Intent intent, Object incomingData, int flags) {
        String id = UUID.randomUUID().toString();
        Request request = new Request(incomingData);
        sRequests.put(id, request);
        intent.putExtra(EXTRA_REQUEST_ID, id).addFlags(flags);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
        try {
            request.done.await();
        } catch (InterruptedException e) {
            Logger.w(TAG, "Interrupted while waiting for " + intent.getComponent());
            Thread.currentThread().interrupt();
        } finally {
            sRequests.remove(id);
        }
        return request.result;
    }

    /**
     * False when the activity was not started through startActivityForResult (or its caller has
     * stopped waiting); the activity should then finish.
     */
    public static boolean setActivity(Activity activity, Intent intent) {
        return find(intent) != null;
    }

    /**
     * Hands the result to the waiting caller; only the first result of a request counts.
     */
    public static void setResult(Intent intent, Object result) {
        Request request = find(intent);
        if (request != null) {
            synchronized (request) {
                if (request.done.getCount() > 0) {
                    request.result = result;
                    request.done.countDown();
                }
            }
        }
    }

    public static Object getIncomingData(Intent intent) {
        Request request = find(intent);
        return request != null ? request.incomingData : null;
    }
}
