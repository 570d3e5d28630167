/*
 * Checks whether the Bluetooth device at the cached address can still be reached and reports it to
 * the view. execute replaces any earlier BleBondChecker, feeds it the cached address and runs it
 * asynchronously. Every listener outcome is posted to the main thread. There, an isEnd guard lets
 * only the first outcome set the END state, notify the view and release. Error and null results
 * delete the cached address.
 */
package com.garletra.fido2.client.executor.external;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.garletra.fido2.client.ActivityState;
import com.garletra.fido2.client.ble.BleBondChecker;
import com.garletra.fido2.client.ble.BleListener;

import fido.client.api.Fido2Client;

import executor.Cancellable;
import app.fido2.executor.Fido2Executor;

import fido2.Fido2Cache;

import java.util.List;

import app.fido.AppExecutors;

import app.util.Logger2;

public class BleCachedExecutor extends Fido2Executor<Fido2Client, Fido2Client.ExecutorCallback<BluetoothDevice>> implements Cancellable {

    /**
     * Holds the checker for the current run. It is cancelled before being replaced and again in
     * release.
     */
    public BleBondChecker bleScanner;

    public BleCachedExecutor(ActivityState activityState, Fido2Client request) {
        super(activityState, request);
    }

    public void execute() {
        Logger2.info("BleCachedExecutor", "execute");

        setState(ExecutorState.RUNNING);

        // With no cached address, or no activity state, the run goes straight to the null-result
        // path, which also deletes the cache.
        if (!isBluetoothUsable() || null == this.activityState) {
            postBleResult(null);
            return;
        }

        if (null != this.bleScanner) {
            this.bleScanner.cancel();
        }

        this.bleScanner = new BleBondChecker(this.context);
        this.bleScanner.attach(this.activityState.getPermissionHelper());
        this.bleScanner.setAddress(Fido2Cache.getBleCache(this.context));

        this.bleScanner.executeAsync(new BleListener<BluetoothDevice>() {
            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Logger2.error("BleCachedExecutor", "onBlePermissionDenied");
                // Listener callbacks can arrive off the main thread, so each one is posted to the
                // main thread, where the state checks and view calls happen.
                AppExecutors.getInstance().postToMainThread(() -> handleBlePermissionDenied(deniedPermissions));
            }

            @Override
            public void onError(int status) {
                Logger2.error("BleCachedExecutor", "onBleError:" + status);
                AppExecutors.getInstance().postToMainThread(() -> handleBleError(status));
            }

            @Override
            public void onResult(BluetoothDevice result) {
                Logger2.info("BleCachedExecutor", "onBleResult: " + result);
                postBleResult(result);
            }
        });
    }

    private void handleBlePermissionDenied(List<String> deniedPermissions) {
        Logger2.info("BleCachedExecutor", "onBlePermissionDenied run");

        // Only the first outcome reaches the view, and any later one is dropped here.
        if (isEnd()) {
            return;
        }

        setState(ExecutorState.END);
        this.view.onUrlsReceived(deniedPermissions);
        release();
    }

    private void handleBleError(int status) {
        Logger2.info("BleCachedExecutor", "onBleError run");

        if (isEnd()) {
            return;
        }

        // A failed check discards the cached address so the next run does not try it again.
        Fido2Cache.deleteBleCache(this.context);

        setState(ExecutorState.END);

        // Status 1 is reported as Bluetooth being turned off.
        if (status == 1) {
            this.view.onError(Fido2Client.ClientError.ERROR_BLE_OFF);
        } else {
            this.view.onResult(null);
        }

        release();
    }

    public boolean isBluetoothUsable() {
        // A null or empty cached address counts as unusable.
        return !TextUtils.isEmpty(Fido2Cache.getBleCache(this.context));
    }

    public final void postBleResult(BluetoothDevice result) {
        Logger2.info("BleCachedExecutor", "callBleResult");
        AppExecutors.getInstance().postToMainThread(() -> callBleResult(result));
    }

    private void callBleResult(BluetoothDevice result) {
        Logger2.info("BleCachedExecutor", "callBleResult run");

        if (isEnd()) {
            return;
        }

        if (null == result) {
            // No device means the cached address is cleared, while a found device keeps it.
            Fido2Cache.deleteBleCache(this.context);
        }

        setState(ExecutorState.END);
        this.view.onResult(result);
        release();
    }

    @Override
    public void cancel() {
        Logger2.info("BleCachedExecutor", "cancel State:" + getState());

        if (isEnd()) {
            return;
        }

        // Cancel releases the resources without calling the view.
        release();
    }

    @Override
    public void release() {
        super.release();

        if (null != this.bleScanner) {
            this.bleScanner.cancel();
        }
    }
}
