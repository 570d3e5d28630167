/*
 * Drives one connection to an external Bluetooth authenticator. start marks the executor RUNNING
 * and hands connectDevice to the disk pool. That worker bonds the device through AkBleBond, opens
 * a BleConnection, runs a Fido2Processor over it and sends the success response through the
 * request. Errors are routed through reportBleError to the main thread, where the first handler to
 * find the executor not ended sets END, lets the view handle the error or otherwise fails the
 * request, and releases. The bleBond and bleConnection fields are shared between the worker and
 * release, and isEnd is rechecked after each blocking step so an end that lands meanwhile stops
 * the flow before anything more is sent.
 */
package com.garletra.fido2.client.executor.external;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import fido.client.api.ErrorException;
import fido.client.api.Fido2Client;
import fido.client.api.Fido2Client.BleCallback;
import fido.client.api.Fido2Client.ClientError;

import com.garletra.fido2.client.ActivityState;
import com.garletra.fido2.client.ble.AkBleBond;
import com.garletra.fido2.client.ble.BleListener;

import connection.BleConnection;
import app.fido2.executor.Fido2Executor;
import fido2.Fido2Processor;
import app.fido.AppExecutors;
import app.util.Logger2;
import webauthn.ClientResponse;
import webauthn.ErrorCode;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 1.手机与外接设备连接
 *
 */
public class BleConnectExecutor extends Fido2Executor<Fido2Client, BleCallback> {
    /**
     * Replaced on each bondDevice call after the previous bond is cancelled; also cancelled in
     * release.
     */
    public AkBleBond bleBond;
    /**
     * Created on the worker thread in connectDevice just before connect, and stopped in release.
     */
    public BleConnection bleConnection;

    public BleConnectExecutor(ActivityState activityState, Fido2Client fido2Request) {
        super(activityState, fido2Request);
    }

    /**
     * Runs the base release first, then cancels any bond and stops any connection; either field
     * may still be null if release comes before connectDevice reached it.
     */
    @Override
    public void release() {
        Logger2.info("BleExecutor", "release");
        super.release();

        if (bleBond != null) {
            bleBond.cancel();
        }
        if (bleConnection != null) {
            bleConnection.stop();
        }
    }

    public final void reportBleError(ClientError errorStatus, Intent intent) {
        Logger2.error("BleExecutor", "callBleError status:" + errorStatus);

        // 返回主线程处理
        AppExecutors.getInstance().postToMainThread(() -> {
            handleBleError(errorStatus, intent);
        });
    }

    private void handleBleError(ClientError errorStatus, Intent intent) {
        Logger2.info("BleExecutor", "callBleError run");
        // The END check makes repeated reports harmless: only the first one reaches the view and
        // the request, and later ones return here.
        if (isEnd()) {
            return;
        }

        setState(ExecutorState.END);
        // onError returning true means the view handled the error itself, so handleFailure is
        // skipped and only release runs.
        boolean isDisposed = view.onError(errorStatus);
        Logger2.info("BleExecutor", "callBleError isDisposed:" + isDisposed);
        if (!isDisposed) {
            request.handleFailure(intent);
        }

        release();
    }

    public void start(BluetoothDevice bleDevice) {
        Logger2.info("BleExecutor", "execute");

        // State becomes RUNNING on the calling thread before the work is queued, and the blocking
        // bond and connect steps then run off the main thread.
        setState(ExecutorState.RUNNING);

        // 在独立线程中处理
        AppExecutors.getInstance().executeOnDiskPool(() -> {
            connectDevice(bleDevice);
        });
    }

    private void connectDevice(BluetoothDevice bleDevice) {
        Logger2.info("BleExecutor", "execute run");
        if (isEnd()) {
            return;
        }

        try {
            // bondDevice returns null both when bonding failed (the error is already reported) and
            // when no device was stored yet, so in either case the flow stops here without a
            // second report.
            bleDevice = bondDevice(bleDevice);

            if (bleDevice == null) {
                Logger2.warn("BleExecutor", "bondDevice is null,return");
                return;
            }

            // 在主线程通知连接中
            AppExecutors.getInstance().postToMainThread(() -> {
                onBleConnecting();
            });

            bleConnection = new BleConnection(context, bleDevice);
            bleConnection.setInitParam(request.getClientId(), request.getRequest());
            boolean isConnected = bleConnection.connect();
            Logger2.info("BleExecutor", "isConnected:" + isConnected + ",State:" + getState());
            // connect blocks, so the state is checked again: if release or an error ended the
            // executor meanwhile, nothing more is reported.
            if (isEnd()) {
                return;
            }

            if (!isConnected) {
                // 连接外接设备失败，响应错误
                Exception e = new ErrorException(ErrorCode.UNKNOWN);
                Intent intent = request.getRequest().makeResponseException(e);
                reportBleError(ClientError.ERROR_BLE_CONNECT, intent);
                return;
            }

            Fido2Processor processor = new Fido2Processor(context, request.getRequest(), bleConnection);
            // The view is set as the processor's callback, so the processor reports to the same
            // BleCallback that receives errors.
            processor.setCallback(view);
            ClientResponse response = processor.process();

            // If the executor ended while process ran, the response is dropped instead of being
            // sent.
            if (isEnd()) {
                Logger2.warn("BleExecutor", "execute processor isStateEnd,return");
                return;
            }

            // 处理结果
            request.sendResult(request.getRequest().makeResponseSuccess(response));
        } catch (Exception e) {
            // Any exception from bonding, connecting or processing fails the request directly from
            // the worker thread, without asking the view's onError, and then releases.
            Logger2.error("BleExecutor", e.toString());
            if (isEnd()) {
                return;
            }

            request.handleFailure(request.getRequest().makeResponseException(e));
            release();
        }

        Logger2.info("BleExecutor", "execute end");
    }

    /**
     * Starts a fresh AkBleBond for the current activity and its permission helper, cancelling any
     * earlier one, and returns the device that onResult stored by the time execute returns, or
     * null. With no activityState it reports ERROR_BLE_CONNECT and returns null at once; a null
     * result from the listener also reports ERROR_BLE_CONNECT, so callers treat null as already
     * reported.
     */
    public final BluetoothDevice bondDevice(BluetoothDevice bleDevice) {
        Logger2.info("BleExecutor", "startBleBond");
        if (activityState == null) {
            Exception e = new ErrorException(ErrorCode.UNKNOWN);
            Intent intent = request.getRequest().makeResponseException(e);
            reportBleError(ClientError.ERROR_BLE_CONNECT, intent);
            return null;
        }

        // The anonymous listener can capture only effectively final locals, so the AtomicReference
        // is how it hands the device back to this method.
        AtomicReference<BluetoothDevice> deviceAtomicReference = new AtomicReference<>();
        if (bleBond != null) {
            bleBond.cancel();
        }
        bleBond = new AkBleBond(activityState.getActivity());
        bleBond.attach(activityState.getPermissionHelper());
        bleBond.setBleDevice(bleDevice);

        bleBond.execute(new BleListener<BluetoothDevice>() {
            @Override
            public void onError(int error) {
                Logger2.warn("BleExecutor", "onBleError code=" + error);

                ClientError errorStatus = ClientError.ERROR_BLE_CONNECT;
                // Error code 1 is reported as ERROR_BLE_OFF and every other code as
                // ERROR_BLE_CONNECT; both carry a NOT_ALLOWED_ERR response.
                if (error == 1) {
                    errorStatus = ClientError.ERROR_BLE_OFF;
                }

                Exception exception = new ErrorException(ErrorCode.NOT_ALLOWED_ERR);
                Intent intent = request.getRequest().makeResponseException(exception);
                reportBleError(errorStatus, intent);
            }

            @Override
            public void onPermissionDenied(List<String> denied) {
                Logger2.warn("BleExecutor", "onBlePermissionDenied");

                // 在主线程中处理
                AppExecutors.getInstance().postToMainThread(() -> {
                    // Same pattern as handleBleError: the first notice sets END, the denied
                    // permission list goes to the view's onUrlsReceived, and only if that returns
                    // false is the request failed with NOT_ALLOWED_ERR.
                    if (isEnd()) {
                        return;
                    }

                    setState(ExecutorState.END);
                    // 是否处理
                    boolean isDisposed = view.onUrlsReceived(denied);
                    Logger2.info("BleExecutor", "onBlePermissionDenied isDisposed:" + isDisposed);

                    if (!isDisposed) {
                        Exception exception = new ErrorException(ErrorCode.NOT_ALLOWED_ERR);
                        request.handleFailure(request.getRequest().makeResponseException(exception));
                    }

                    release();
                });
            }

            @Override
            public void onResult(BluetoothDevice result) {
                Logger2.info("BleExecutor", "onBleResult: " + result);
                // Stored before the null check, so a null result leaves the reference null and
                // connectDevice stops after the error is reported.
                deviceAtomicReference.set(result);
                if (result == null) {
                    Exception exception = new ErrorException(ErrorCode.UNKNOWN);
                    Intent intent = request.getRequest().makeResponseException(exception);
                    reportBleError(ClientError.ERROR_BLE_CONNECT, intent);
                }

            }
        });

        return deviceAtomicReference.get();
    }

    /**
     * Runs on the main thread once a bonded device exists; calls the view's onCancel unless the
     * executor has already ended.
     */
    private void onBleConnecting() {
        // 在主线程中运行
        // 已获取设备
        Logger2.info("BleExecutor", "onBleConnecting run,State:" + getState());
        if (isEnd()) {
            return;
        }

        view.onCancel();
    }

}
