/*
 * Scans for external Bluetooth authenticators and streams each ScanResult to the view. startScan
 * sets RUNNING, replaces any earlier BleScan with one tied to the current activity and permission
 * helper, and starts it asynchronously. The listener posts results, permission denials and errors
 * to the main thread. An error or denial ends the executor once, notifies the view and releases,
 * which cancels the scanner, while results keep reaching view.onResult until the state is END.
 */
package com.garletra.fido2.client.executor.external;

import android.bluetooth.le.ScanResult;

import fido.client.api.Fido2Client;
import fido.client.api.Fido2Client.ClientError;
import fido.client.api.Fido2Client.ExecutorCallback;

import com.garletra.fido2.client.ActivityState;
import com.garletra.fido2.client.ble.BleListener;
import com.garletra.fido2.client.ble.BleScan;

import executor.Cancellable;
import app.fido2.executor.Fido2Executor;
import app.fido.AppExecutors;
import app.util.Logger2;

import java.util.List;

/**
 * 1.扫描BLE外接设备
 */
public class BleScanExecutor extends Fido2Executor<Fido2Client, ExecutorCallback<ScanResult>> implements Cancellable {
    /**
     * Only one scanner is kept: startScan cancels the previous one before creating another, and
     * release cancels the current one.
     */
    public BleScan bleScanner;

    public BleScanExecutor(ActivityState activityState, Fido2Client fido2Request) {
        super(activityState, fido2Request);
    }

    @Override
    public void release() {
        super.release();
        if (bleScanner != null) {
            bleScanner.cancel();
        }
    }

    public final void reportQueryError(ClientError errorStatus) {
        Logger2.error("BleScanExecutor", "callBleQueryError status:" + errorStatus);

        // 返回主线程处理
        AppExecutors.getInstance().postToMainThread(() -> {
            handleQueryError(errorStatus);
        });
    }

    private void handleQueryError(ClientError errorStatus) {
        Logger2.info("BleScanExecutor", "callBleQueryError run");
        // Later reports see END and return, so repeated errors do not notify the view twice.
        if (isEnd()) {
            return;
        }

        setState(ExecutorState.END);
        view.onError(errorStatus);

        release();
    }

    public void startScan() {
        Logger2.info("BleScanExecutor", "execute");
        setState(ExecutorState.RUNNING);

        // Without an activity there is nothing to attach the scanner to, so the error is reported
        // on the main thread instead of scanning.
        if (activityState == null) {
            reportQueryError(ClientError.ERROR_BLE_SCAN);
            return;
        }

        // 先关闭扫描
        if (bleScanner != null) {
            bleScanner.cancel();
        }

        // 开启蓝牙扫描
        bleScanner = new BleScan(activityState.getActivity());
        bleScanner.attach(activityState.getPermissionHelper());
        bleScanner.executeAsync(new BleListener<ScanResult>() {
            @Override
            public void onError(int error) {
                Logger2.error("BleScanExecutor", "onBleError:" + error);

                ClientError errorStatus = ClientError.ERROR_BLE_SCAN;
                // Code 1 maps to ERROR_BLE_OFF; any other code maps to ERROR_BLE_SCAN.
                if (error == 1) {
                    errorStatus = ClientError.ERROR_BLE_OFF;
                }

                reportQueryError(errorStatus);
            }

            @Override
            public void onPermissionDenied(List<String> denied) {
                Logger2.error("BleScanExecutor", "onBlePermissionDenied");
                AppExecutors.getInstance().postToMainThread(() -> {
                    handlePermissionDenied(denied);
                });
            }

            private void handlePermissionDenied(List<String> denied) {
                Logger2.info("BleScanExecutor", "onBlePermissionDenied run");
                if (isEnd()) {
                    return;
                }

                setState(ExecutorState.END);
                // A denial passes the denied list to onUrlsReceived; unlike the connect executor,
                // its return value is ignored and nothing else is sent.
                view.onUrlsReceived(denied);

                release();
            }

            @Override
            public void onResult(ScanResult result) {
                // Each result is posted on its own, so the view can receive several devices while
                // the scan runs.
                AppExecutors.getInstance().postToMainThread(() -> {
                    handleScanResult(result);
                });
            }

            private void handleScanResult(ScanResult result) {
                // 在主线程中运行
                Logger2.info("BleScanExecutor", "onBleResult run,State:" + getState());
                // Results arriving after END, such as after cancel, are dropped here on the main
                // thread.
                if (isEnd()) {
                    return;
                }

                view.onResult(result);
            }
        });
    }

    @Override
    public void cancel() {
        Logger2.info("BleScanExecutor", "cancel State:" + getState());
        if (isEnd()) {
            return;
        }

        release();
    }

}
