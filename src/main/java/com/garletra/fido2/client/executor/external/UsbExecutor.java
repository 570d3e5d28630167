/*
 * Runs a FIDO2 request against a USB HID security key on a disk-pool thread. runUsbFlow polls for
 * a HID-class device once per second and asks for USB permission if needed, blocking until the
 * permission broadcast arrives. It then opens the device through HidHelper, runs Fido2Processor
 * and sends a success or exception response. The lock monitor ties the blocking waits to release,
 * whose notifyAll wakes them so they can see the END state. Errors go through the main thread,
 * where only the first one ends the executor.
 */
package com.garletra.fido2.client.executor.external;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.garletra.fido2.client.ActivityState;

import fido.client.api.ErrorException;
import fido.client.api.Fido2Client;

import app.fido2.executor.Fido2Executor;

import fido2.Fido2Processor;

import usb.hid.HidHelper;
import usb.hid.HidTransport;

import java.util.Map;
import java.util.Objects;

import app.fido.AppExecutors;

import app.util.Logger2;

import webauthn.ClientResponse;
import webauthn.ErrorCode;

public class UsbExecutor extends Fido2Executor<Fido2Client, Fido2Client.UsbCallback> {

    public final UsbManager usbManager;
    /**
     * One monitor serves the device-poll wait, the permission wait and the wake-up in release.
     */
    public final Object lock = new Object();
    public volatile HidTransport usbConnection;
    /**
     * Read and written only while holding lock.
     */
    private boolean permissionAnswered;

    public UsbExecutor(ActivityState activityState, Fido2Client request) {
        super(activityState, request);
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    public void execute() {
        Logger2.info("UsbExecutor", "execute");

        setState(ExecutorState.RUNNING);
        // The flow blocks on waits and device I/O, so it runs on the disk pool instead of the
        // caller's thread.
        AppExecutors.getInstance().executeOnDiskPool(this::runUsbFlow);
    }

    private void runUsbFlow() {
        // 1. Find USB Device.
        Logger2.info("UsbExecutor", "execute run");

        try {
            UsbDevice usbDevice = null;

            // With no key plugged in, the loop checks, waits up to 1000 ms and checks again.
            // release's notifyAll cuts a wait short, and isEnd then stops the loop.
            do {
                usbDevice = findUsbDevice();
                Logger2.info("UsbExecutor", "usbDevice=" + usbDevice);

                if (null == usbDevice) {
                    synchronized (this.lock) {
                        this.lock.wait(1000);
                    }
                }
            } while (null == usbDevice && !isEnd());

            // A null device here means the executor ended while polling, so nothing is reported.
            if (null == usbDevice) {
                Logger2.warn("UsbExecutor", "execute usbDevice is null,return");
                return;
            }

            // 2. Request permission.
            if (!this.usbManager.hasPermission(usbDevice)) {
                boolean isGranted = requestUsbPermission(usbDevice);
                Logger2.info("UsbExecutor", "execute isGranted=" + isGranted + ",State=" + getState());

                // If release happened during the permission wait, the flow stops silently.
                if (isEnd()) {
                    return;
                }

                if (!isGranted) {
                    Exception exception = new ErrorException(ErrorCode.NOT_ALLOWED_ERR);
                    postUsbError(Fido2Client.ClientError.ERROR_USB_PERMISSION, this.request.getRequest().makeResponseException(exception));
                    return;
                }
            }

            // 3. Open HID device.
            this.usbConnection = HidHelper.openHidDevice(this.usbManager, usbDevice);

            // A null transport means the device could not be opened and is reported as
            // ERROR_USB_OPEN.
            if (null == this.usbConnection) {
                Exception exception = new ErrorException(ErrorCode.ABORT_ERR);
                postUsbError(Fido2Client.ClientError.ERROR_USB_OPEN, this.request.getRequest().makeResponseException(exception));
                return;
            }

            this.usbConnection.setInitParam(this.request.getClientId(), this.request.getRequest());

            // 4. Run the processor.
            Fido2Processor processor = new Fido2Processor(this.context, this.request.getRequest(), this.usbConnection);
            processor.setCallback(this.view);
            ClientResponse clientResponse = processor.process();

            // If release ran while the processor was working, the response is dropped.
            if (isEnd()) {
                Logger2.warn("UsbExecutor", "execute processor isStateEnd,return");
                return;
            }

            // 5. Return response.
            this.request.sendResult(this.request.getRequest().makeResponseSuccess(clientResponse));
        } catch (Exception e) {
            Logger2.error("UsbExecutor", e.toString());

            if (isEnd()) {
                return;
            }

            this.request.sendResult(this.request.getRequest().makeResponseException(e));
        }

        Logger2.info("UsbExecutor", "execute end");
    }

    @Override
    public void release() {
        Logger2.info("UsbExecutor", "release");
        super.release();

        synchronized (this.lock) {
            // Wakes the poll wait and the permission wait so they can observe the END state.
            this.lock.notifyAll();
        }

        if (null != this.usbConnection) {
            // Stops any open transport.
            this.usbConnection.stop();
        }
    }

    private void handleUsbError(Fido2Client.ClientError result, Intent errorIntent) {
        Logger2.info("UsbExecutor", "callUsbError run");

        if (isEnd()) {
            return;
        }

        setState(ExecutorState.END);
        // The error intent is sent only if the view did not handle the error itself.
        boolean isDisposed = this.view.onError(result);
        Logger2.info("UsbExecutor", "callUsbError isDisposed:" + isDisposed);

        if (!isDisposed) {
            this.request.sendResult(errorIntent);
        }

        release();
    }

    public final void postUsbError(Fido2Client.ClientError result, Intent errorIntent) {
        Logger2.error("UsbExecutor", "callUsbError status:" + result);
        AppExecutors.getInstance().postToMainThread(() -> handleUsbError(result, errorIntent));
    }

    public final UsbDevice findUsbDevice() {
        Map<String, UsbDevice> usbDeviceMap = this.usbManager.getDeviceList();

        for (UsbDevice usbDevice : usbDeviceMap.values()) {
            // PER_INTERFACE is device class 0, meaning the class is declared per interface, so
            // composite devices are also accepted. The first match in the map's iteration order is
            // returned.
            if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_HID
                    || usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
                return usbDevice;
            }
        }

        return null;
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public final boolean requestUsbPermission(UsbDevice usbDevice) {
        Logger2.info("UsbExecutor", "requestUsbPermission");
        final String ACTION_USB_PERMISSION = "com.fido2.USB_PERMISSION";
        IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
        BroadcastReceiver permissionReceiver = new PermissionBroadcastReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the receiver must be declared not exported, which limits it to
            // broadcasts from this app and the system.
            this.context.registerReceiver(permissionReceiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(permissionReceiver, permissionFilter);
        }

        int pendingFlag;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The PendingIntent must be mutable because the system adds the grant extra to it.
            // From API 34 a mutable implicit intent also needs FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT.
            pendingFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlag = PendingIntent.FLAG_MUTABLE;
        } else {
            pendingFlag = 0;
        }

        try {
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            synchronized (this.lock) {
                // The flag is reset under the lock before the request, so an answer left over from
                // an earlier call cannot end this wait.
                this.permissionAnswered = false;
            }
            this.usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(this.context, 0, intent, pendingFlag));
            // Wait until the permission result arrives or the executor is released.
            synchronized (this.lock) {
                // The loop covers spurious wake-ups and also exits once release ends the executor.
                while (!this.permissionAnswered && !isEnd()) {
                    this.lock.wait();
                }
            }
        } catch (InterruptedException ignored) {
            // An interrupt reports no permission, and the finally block still unregisters the
            // receiver.
            return false;
        } finally {
            this.context.unregisterReceiver(permissionReceiver);
        }

        // The outcome is read back from UsbManager rather than from the broadcast extra.
        return this.usbManager.hasPermission(usbDevice);
    }

    private class PermissionBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger2.info("UsbExecutor", "PermissionBroadcastReceiver action:" + action + ",State:" + getState());

            // After the end, the broadcast is ignored, and the waiting thread has already been
            // woken by release.
            if (isEnd()) {
                return;
            }

            if (Objects.equals(action, "com.fido2.USB_PERMISSION")) {
                Logger2.info("UsbExecutor", "Permission isGranted: " + intent.getBooleanExtra("permission", false));
                synchronized (lock) {
                    permissionAnswered = true;
                    // Wakes the single thread waiting in requestUsbPermission.
                    lock.notify();
                }
            }
        }
    }
}
