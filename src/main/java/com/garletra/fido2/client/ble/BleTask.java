/*
 * Base for the blocking BLE steps. Each task may chain a prior task through nextTask, and only the
 * task at the end of the chain checks permissions. attach sets permissionHelper and the required
 * permissions on every task in the chain. executeAsync runs the chain on the task's single-thread
 * executor with a listener that delivers on the main thread. cancel clears the listener, shuts the
 * executor and wakes any thread waiting on a task's semaphore.
 */
package com.garletra.fido2.client.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.fido.PermissionManager;
import app.util.Logger2;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BleTask<T> {
    public final static UUID serviceUuid = UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb");
    public final static UUID secondServiceUuid = UUID.fromString("0000fde2-0000-1000-8000-00805f9b34fb");

    public final Context context;
    public BluetoothManager bluetoothManager;

    /**
     * Each task has its own single-thread executor, so executeAsync calls on one task run one
     * after another in the order they were submitted.
     */
    public final ExecutorService executor =  Executors.newSingleThreadExecutor();

    /**
     * Volatile because cancel clears it from another thread. Code after a blocking wait checks it
     * for null to see whether the task was cancelled.
     */
    public volatile BleListener<T> listener;
    /**
     * Set by each blocking subclass just before it waits; cancel releases it to end that wait.
     */
    public Semaphore semaphore;
    public String[] permissions;

    public BleTask<T> nextTask;
    public PermissionManager permissionHelper;

    public BleTask(Context context) {
        this.context = context;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Wrapping here means every task in the chain gets the main-thread wrapper, because execute
     * hands the same listener to nextTask.
     */
    private void runWithListener(BleListener listener) {
        execute(new MainThreadListener<>(listener));
    }

    public synchronized void cancel() {
        Logger2.e("BluetoothBle", "cancel");
        listener = null;
        executor.shutdown();
        if (nextTask != null) {
            nextTask.cancel();
        }
        // Releasing wakes a thread blocked in execute so it can stop its work and return; the
        // check skips the release when no thread waits.
        if (semaphore != null && semaphore.hasQueuedThreads()) {
            semaphore.release();
        }
    }

    /**
     * Returns true at once when all permissions are already granted; otherwise it blocks until the
     * request is answered. A denial forwards the denied list to the listener and returns false,
     * and so does an interrupt.
     */
    public boolean checkPermission(String[] permissions) {
        Logger2.e("BluetoothBle", "checkPermission permissions=" + Arrays.toString(permissions));
        if (permissionHelper.hasPermissions(context, permissions)) {
            return true;
        }
        Logger2.e("BluetoothBle", "checkPermission request");
        Semaphore semaphore = new Semaphore(0);
        AtomicBoolean result = new AtomicBoolean(false);
        permissionHelper.requestPermissions(permissions,new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                Logger2.e("BluetoothBle", "onPermissionGranted");
                result.set(true);
                semaphore.release();
            }

            @Override
            public void onDenied(List<String> perms) {
                Logger2.error("BluetoothBle", "onPermissionDenied " + Arrays.toString(perms.toArray()));
                if (listener != null) {
                    listener.onPermissionDenied(perms);
                }
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Logger2.d("BluetoothBle", "checkPermission InterruptedException", e);
        }
        return result.get();
    }

    /**
     * Appends to the permissions already held. For example, two held entries plus three new ones
     * give a five-entry array with the held ones first. A null argument leaves the array
     * unchanged.
     */
    public final void addPermissions(String[] permiss) {
        if (permissions == null) {
            permissions = permiss;
        } else if (permiss != null) {
            String[] allPermissions = new String[permissions.length + permiss.length];
            System.arraycopy(permissions,0, allPermissions,
                    0, permissions.length);
            System.arraycopy(permiss, 0, allPermissions,
                    permissions.length, permiss.length);
            permissions = allPermissions;
        }
    }

    /**
     * The prior task runs first, with this task's permissions appended to its own, so the whole
     * chain asks for permissions once, in its last task. Returning listener != null stops this
     * step too if cancel ran during the prior step.
     */
    public boolean execute(BleListener<T> bleListener) {
        listener = bleListener;
        if (listener == null) {
            Logger2.error("BluetoothBle", "execute bleListener is null");
            return false;
        }
        if (nextTask != null) {
            nextTask.addPermissions(permissions);
            if (!nextTask.execute(bleListener)) {
                Logger2.error("BluetoothBle", "execute pre result is false");
                return false;
            }
        } else {
            if (permissions != null && permissions.length > 0) {
                if (!checkPermission(permissions)) {
                    Logger2.error("BluetoothBle", "execute checkPermission failed");
                    return false;
                }
            }
        }
        return listener != null;
    }

    public synchronized void executeAsync(BleListener<T> bleListener) {
        Logger2.e("BluetoothBle", "executeAsync");
        // Once cancel has shut the executor down, new requests are dropped with only a log line.
        if(executor.isShutdown()) {
            Logger2.error("BluetoothBle", "executeAsync isShutdown");
            return;
        }
        executor.execute(() -> runWithListener(bleListener));
    }

    public String[] getRequiredPermissions() {
        return null;
    }

    public void attach(PermissionManager helper) {
        permissionHelper = helper;
        // Subclasses read permissionHelper in getRequiredPermissions, so the helper must be
        // assigned before this call.
        permissions = getRequiredPermissions();
        if (nextTask != null) {
            nextTask.attach(helper);
        }
    }

    public void setNextTask(BleTask<T> nextTask) {
        this.nextTask = nextTask;
    }

    /**
     * Relays each callback to the main thread. It calls straight through when already there and
     * otherwise posts the call, so a posted call runs after the worker has moved on.
     */
    public static class MainThreadListener<T> implements BleListener<T> {
        public final BleListener<T> listener;

        public MainThreadListener(BleListener<T> listener) {
            this.listener = listener;
        }

        @Override
        public void onPermissionDenied(List<String> permission) {
            if (listener != null) {
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    listener.onPermissionDenied(permission);
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> postPermissionDenied(permission));
                }
            }
        }

        @Override
        public void onResult(T result) {
            if (listener != null) {
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    listener.onResult(result);
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> postResult(result));
                }
            }
        }

        @Override
        public void onError(int errorCode) {
            if (listener != null) {
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    listener.onError(errorCode);
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> postError(errorCode));
                }
            }
        }

        private void postResult(T result) {
            listener.onResult(result);
        }

        private void postPermissionDenied(List permission) {
            listener.onPermissionDenied(permission);
        }

        private void postError(int errorCode) {
            listener.onError(errorCode);
        }
    }
}
