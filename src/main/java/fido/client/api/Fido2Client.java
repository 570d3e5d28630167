/*
 * Drives one credential request across several authenticator transports: the internal executor,
 * and NFC, USB, BLE connect, cached or scanned BLE, and QR-initiated hybrid executors. Each enable
 * method first passes checkState. It then looks up its executor in the last ActivityState, or
 * creates and registers one with addExecutor, attaches the caller's callback, and starts it only
 * while the executor reports initialized. The disable methods fetch the state without the true
 * flag and release a matching executor if one is found. Outcomes leave through notifyCompleted:
 * sendResult for results, and handleFailure for cancel, timeout and failed state checks, each with
 * a statistics call. The enable and disable methods are synchronized on the client, while the two
 * BLE query methods are not.
 */
package fido.client.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import webauthn.BaseRequest;
import webauthn.ErrorCode;
import webauthn.Operation;
import webauthn.RegisterRequest;
import webauthn.SignRequest;

import webauthn2.Transport;

import app.transport.OperationType;
import app.transport.UiCallback;

import app.util.Logger2;

import app.support.StatisticAgent;

import app.qr.QrInitiatedExecutor;

import executor.Cancellable;
import app.fido2.executor.InternalExecutor;

import cable.protocol.CableClient;

import fido2.Fido2Cache;
import fido2.Fido2Processor;
import fido2.request.CredentialRequest;

import auth.transport.AuthSettings;
import auth.transport.InternalMessenger;
import auth.transport.SafetyKeyResult;

import com.garletra.fido2.client.ActivityState;
import com.garletra.fido2.client.executor.external.BleCachedExecutor;
import com.garletra.fido2.client.executor.external.BleConnectExecutor;
import com.garletra.fido2.client.executor.external.BleScanExecutor;
import com.garletra.fido2.client.executor.external.NfcExecutor;
import com.garletra.fido2.client.executor.external.UsbExecutor;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A client to make a request to perform authentication cryptographic ceremonies for WebAuthn specification.
 */
public final class Fido2Client extends BaseClient<Intent> {
    /**
     * Set once in the constructor and handed to every QrInitiatedExecutor that enableHybrid
     * creates.
     */
    public final CableClient hybridClass;

    /**
     * Kept on the client rather than in an ActivityState; enableInternal replaces it when it is
     * null or has ended, and disableInternal and release free it.
     */
    public InternalExecutor internalExecutor; // 内置FIDO2客户端(单例)

    /**
     * pluginLoader is read only after super(...) returns, so it must be ready once the base
     * constructor finishes.
     */
    public Fido2Client(@NonNull Context context, @NonNull CredentialRequest request) {
        super(context, request);
        // Loaded by name through the plugin loader; null if the named class is not a CableClient.
        hybridClass = pluginLoader.createInstance("fido2HybridClass", CableClient.class, context);
    }

    /**
     * Disable internal modules.
     */
    public synchronized void disableInternal() {
        Logger2.e("Fido2ApiClient", "disableInternal");
        // Nothing to release when the executor was never created or has already ended; the field
        // keeps the ended instance until enableInternal replaces it.
        if (internalExecutor == null || internalExecutor.isEnd()) {
            return;
        }
        internalExecutor.release();
    }

    /**
     * Disable external NFC authenticator.
     */
    public synchronized void disableNfc() {
        Logger2.e("Fido2ApiClient", "disableNfc");
        // Passes false, unlike the enable methods, and returns early on a null state, since no NFC
        // executor can be registered without one.
        ActivityState state = getLastActivityState(false);
        if (state == null) {
            return;
        }
        NfcExecutor executor = state.getExecutor(NfcExecutor.class);
        if (executor != null) {
            executor.release();
        }
    }

    /**
     * Disable external USB authenticator
     */
    public synchronized void disableUsb() {
        Logger2.e("Fido2ApiClient", "disableUsb");
        ActivityState state = getLastActivityState(false);
        if (state == null) {
            return;
        }
        // Only the USB executor is released; other executors on the same state keep running.
        UsbExecutor executor = state.getExecutor(UsbExecutor.class);
        if (executor != null) {
            executor.release();
        }
    }

    /**
     * 连接外置BLE认证器
     *
     * @param device   the paired authenticator
     * @param callback callback for operation response
     */
    public synchronized void enableBle(@NonNull BluetoothDevice device,
                                       @NonNull BleCallback callback) {
        Logger2.e("Fido2ApiClient", "enableBle");
        // On a request error or missing options, checkState has already reported the failure
        // through handleFailure, so this method just returns.
        if (!checkState()) {
            return;
        }
        ActivityState state = getLastActivityState(true);
        // Reusing a registered executor means repeated calls share one connect executor and only
        // swap its callback.
        BleConnectExecutor executor = state.getExecutor(BleConnectExecutor.class);
        if (executor == null) {
            executor = new BleConnectExecutor(state, this);
            state.addExecutor(executor);
        }
        executor.setView(callback);
        Logger2.e("Fido2ApiClient", "executor state=" + executor.getState());
        // Starting is gated on isInitialized; an executor in any other state gets the new callback
        // but is not restarted.
        if (executor.isInitialized()) {
            // BLE is the only transport started with the chosen device; the others call execute().
            executor.start(device);
        }
    }

    /**
     * Enable Hybrid Cable authenticator
     *
     * @param callback 执行回调
     */
    public synchronized void enableHybrid(@NonNull HybridCallback callback) {
        Logger2.e("Fido2ApiClient", "enableHybrid");
        if (!checkState()) {
            return;
        }
        ActivityState state = getLastActivityState(true);
        // Same lookup-or-create pattern as the BLE path, with the plugin-loaded hybridClass passed
        // into a new executor.
        QrInitiatedExecutor executor = state.getExecutor(QrInitiatedExecutor.class);
        if (executor == null) {
            executor = new QrInitiatedExecutor(state, this, hybridClass);
            state.addExecutor(executor);
        }
        executor.setView(callback);
        Logger2.e("Fido2ApiClient", "executor state=" + executor.getState());
        if (executor.isInitialized()) {
            executor.execute();
        }
    }

    /**
     * 内置FIDO2客户端(单例，不需要单独close)
     *
     * @param callback the callback of user action
     */
    public synchronized void enableInternal(@NonNull ViewCallback callback) {
        Logger2.e("Fido2ApiClient", "enableInternal");
        if (!checkState()) {
            return;
        }
        // An ended executor is replaced by a fresh one bound to localClient, so the internal
        // client can be enabled again after finishing.
        if (internalExecutor == null || internalExecutor.isEnd()) {
            internalExecutor = new InternalExecutor(context, this, localClient);
        }
        Logger2.e("Fido2ApiClient", "executor state=" + internalExecutor.getState());
        // The callback is attached before the initialized check, so an executor already running
        // still reports to the newest callback.
        internalExecutor.attachView(callback);
        if (internalExecutor.isInitialized()) {
            internalExecutor.execute();
        }
    }

    /**
     * Enable external NFC authenticator.
     *
     * @param callback callback for operation response
     */
    public synchronized void enableNfc(@NonNull final NfcCallback callback) {
        Logger2.e("Fido2ApiClient", "enableNfc");
        if (!checkState()) {
            return;
        }
        ActivityState state = getLastActivityState(true);
        // One NFC executor per activity state; a second call only replaces its callback.
        NfcExecutor executor = state.getExecutor(NfcExecutor.class);
        if (executor == null) {
            executor = new NfcExecutor(state, this);
            state.addExecutor(executor);
        }
        executor.setView(callback);
        Logger2.e("Fido2ApiClient", "executor state=" + executor.getState());
        if (executor.isInitialized()) {
            executor.execute();
        }
    }

    /**
     * Enable external USB authenticator
     *
     * @param callback callback for operation response
     */
    public synchronized void enableUsb(@NonNull UsbCallback callback) {
        Logger2.e("Fido2ApiClient", "enableUsb");
        if (!checkState()) {
            return;
        }
        ActivityState state = getLastActivityState(true);
        // Same pattern for USB: the executor is reused if present and started only when
        // initialized.
        UsbExecutor executor = state.getExecutor(UsbExecutor.class);
        if (executor == null) {
            executor = new UsbExecutor(state, this);
            state.addExecutor(executor);
        }
        executor.setView(callback);
        Logger2.e("Fido2ApiClient", "executor state=" + executor.getState());
        if (executor.isInitialized()) {
            executor.execute();
        }
    }

    /**
     * Delegates to the request; a null result is what checkState turns into NOT_SUPPORTED_ERR.
     */
    public BaseRequest getRequestOptions() {
        return request.getRequestOptions();
    }

    /**
     * 是否存在缓存的标识
     *
     * @return true or false
     */
    public boolean hasSessionId() {
        // True only when the BLE cache holds an id; TextUtils.isEmpty treats null and the empty
        // string alike.
        String id = Fido2Cache.getBleCache(context);
        return !TextUtils.isEmpty(id);
    }

    /**
     * Decided purely by type: sign request options give true, and null options give false because
     * instanceof rejects null.
     */
    public boolean isNfcOptions() {
        return request.getRequestOptions() instanceof SignRequest;
    }

    /**
     * True only for register request options; null options give false.
     */
    public boolean isCableOptions() {
        return request.getRequestOptions() instanceof RegisterRequest;
    }

    /**
     * @return 是否是2.0.1及以上版本
     */
    public boolean isVersionAtLeast201() {
        // Compares numeric codes with CODE_201; an unknown (null) version counts as older.
        TeeVersion version = ClientManager.getInstance().getTeeVersion();
        return version != null &&
                version.getCode() >= TeeVersion.CODE_201.getCode();
    }

    /**
     * 获取外置BLE蓝牙配对信息
     *
     * @param callback callback for operation response
     */
    public Cancellable queryBleCached(ExecutorCallback<BluetoothDevice> callback) {
        // Unlike the enable methods, this skips checkState and is not synchronized; the executor
        // is returned as a Cancellable so the caller can stop the lookup.
        Logger2.e("Fido2ApiClient", "queryBleCached");
        ActivityState state = getLastActivityState(true);
        BleCachedExecutor executor = state.getExecutor(BleCachedExecutor.class);
        if (executor == null) {
            executor = new BleCachedExecutor(state, this);
            state.addExecutor(executor);
        }
        executor.setView(callback);
        Logger2.e("Fido2ApiClient", "executor state=" + executor.getState());
        if (executor.isInitialized()) {
            executor.execute();
        }
        return executor;
    }

    /**
     * 搜索外置BLE蓝牙信号
     *
     * @param callback callback for operation response
     */
    public Cancellable queryBleScanned(ExecutorCallback<ScanResult> callback) {
        Logger2.e("Fido2ApiClient", "queryBleScanned");
        ActivityState state = getLastActivityState(true);
        BleScanExecutor executor = state.getExecutor(BleScanExecutor.class);
        if (executor == null) {
            executor = new BleScanExecutor(state, this);
            state.addExecutor(executor);
        }
        executor.setView(callback);
        Logger2.e("Fido2ApiClient", "executor state=" + executor.getState());
        if (executor.isInitialized()) {
            // Scanning begins with startScan rather than execute.
            executor.startScan();
        }
        return executor;
    }

    /**
     * The failure response is delivered first, then CLIENT_INIT_FAIL is recorded for the request
     * parameters.
     */
    public void handleFailure(Intent response) {
        super.notifyCompleted(response);
        StatisticAgent.dispatchEvent(request.getParams(), Operation.CLIENT_INIT_FAIL);
    }

    /**
     * Delivers a result of an external authenticator and records it as a plain event.
     */
    public void sendResult(Intent response) {
        // Uses the same notifyCompleted path as handleFailure; only the statistics call differs.
        super.notifyCompleted(response);
        StatisticAgent.onEvent(request.getParams());
    }

    @Override
    public void cancel() {
        Logger2.e("Fido2ApiClient", "cancel");
        // Cancellation is reported as a failure with ErrorCode.CANCEL, so it is also counted as
        // CLIENT_INIT_FAIL.
        ErrorException error = new ErrorException(ErrorCode.CANCEL, "Client call cancel");
        handleFailure(request.makeResponseException(error));
    }

    @Override
    public boolean checkState() {
        // When the base checks fail, this returns false without sending a response itself.
        if (!super.checkState()) {
            return false;
        }

        Intent response;
        // A stored request error takes precedence over missing options; either way an error
        // response is built and delivered before returning false.
        if (request.getError() != null) {
            response = request.makeResponseException(request.getError());
        } else if (request.getRequestOptions() == null) {
            ErrorException error = new ErrorException(ErrorCode.NOT_SUPPORTED_ERR,
                    "RequestOptions is null in the CredentialRequest");
            response = request.makeResponseException(error);

        } else {
            return true;
        }

        handleFailure(response);
        return false;
    }

    @Override
    public long getTimeoutSeconds() {
        Logger2.e("Fido2ApiClient", "initClient");
        BaseRequest options = request.getRequestOptions();
        // The default is 60 seconds. A missing, zero or negative timeout falls back to it, while
        // 90.7 passes the > 0 check and longValue truncates it to 90.
        long defTimeout = TimeUnit.MINUTES.toSeconds(1);
        return options != null &&
                options.getTimeoutSeconds() != null &&
                options.getTimeoutSeconds().doubleValue() > 0.0
                ? options.getTimeoutSeconds().longValue()
                : defTimeout;
    }

    @Override
    public void onTimeout() {
        Logger2.e("Fido2ApiClient", "onTimeout");
        // A single disposed entry is enough to drop the timeout; with an empty disposables
        // collection the TIMEOUT failure is always sent.
        boolean hasDisposed = false;
        for (Disposable disposable : disposables) {
            if (disposable.isDisposed()) {
                hasDisposed = true;
            }
        }
        if (hasDisposed) {
            Logger2.e("Fido2ApiClient", "onTimeout isDisposed");
            return;
        }
        ErrorException error = new ErrorException(ErrorCode.TIMEOUT, "Client timeout");
        handleFailure(request.makeResponseException(error));
    }

    @Override
    public void release() {
        // disableInternal runs before the base release and does nothing when the internal executor
        // is absent or ended.
        disableInternal();
        super.release();
    }

    /**
     * Releases the BleConnectExecutor that enableBle registers; a missing state or executor makes
     * this a no-op.
     */
    public synchronized void disableBleHybrid() {
        Logger2.e("Fido2ApiClient", "disableHybrid");
        ActivityState state = getLastActivityState(false);
        if (state == null) {
            return;
        }
        BleConnectExecutor executor = state.getExecutor(BleConnectExecutor.class);
        if (executor != null) {
            executor.release();
        }
    }

    /**
     * Counterpart of enableHybrid: releases the QR-initiated executor if the last activity state
     * holds one.
     */
    public synchronized void disableCableHybrid() {
        Logger2.e("Fido2ApiClient", "disableHybrid");
        ActivityState state = getLastActivityState(false);
        if (state == null) {
            return;
        }
        QrInitiatedExecutor executor = state.getExecutor(QrInitiatedExecutor.class);
        if (executor != null) {
            executor.release();
        }
    }

    public enum ClientError {
        // 异常回调错误码
        UNSUPPORTED,        // 非支持平台
        ERROR_NFC_OFF,              // NFC关闭
        ERROR_QR_CODE,              // 二维码错误
        ERROR_BLE_SCAN,             // 扫描错误
        ERROR_BLE_OFF,              // 蓝牙关闭
        ERROR_BLE_CONNECT,          // 连接错误
        ERROR_CABLE_CONNECT,        // Cable Hybrid协议错误
        ERROR_USB_OPEN,             // USB接口错误
        ERROR_USB_PERMISSION,       // USB没有授权
        ERROR_OTHER,                // 其他错误
    }

    /**
     * Set as the NfcExecutor's view by enableNfc.
     */
    public interface NfcCallback extends Fido2Processor.ProcessorCallback {

        /**
         * 客户端发生了异常
         *
         * @param error 异常码
         * @return 是否处理该异常
         */
        boolean onError(ClientError error);
    }

    public interface UsbCallback extends Fido2Processor.ProcessorCallback {

        /**
         * 客户端发生了异常
         *
         * @param error 异常码
         * @return 是否处理该异常
         */
        boolean onError(ClientError error);
    }

    /**
     * Set on BleConnectExecutor by enableBle; besides errors it receives QR urls and user
     * cancellation.
     */
    public interface BleCallback extends Fido2Processor.ProcessorCallback {

        /**
         * 特殊状态码提示
         *
         * @param error 异常码
         * @return if not consumed return false.
         */
        boolean onError(ClientError error);

        /**
         * 显示二维码事件
         *
         * @param urls 待显示的二维码
         * @return if handled return true
         */
        boolean onUrlsReceived(List<String> urls);

        /**
         * 用户取消该操作
         */
        void onCancel();
    }

    /**
     * Shared by the two BLE query methods, with T as BluetoothDevice for cached pairing and
     * ScanResult for scanning.
     */
    public interface ExecutorCallback<T> {

        /**
         * 回调成功返回结果
         *
         * @param result 返回结果
         */
        void onResult(T result);

        /**
         * 二维码传输开始
         *
         * @param urls 识别码
         */
        void onUrlsReceived(List<String> urls);

        /**
         * 异常
         *
         * @param error 异常信息
         */
        void onError(ClientError error);
    }

    /**
     * Given to QrInitiatedExecutor by enableHybrid; unlike the transport callbacks it does not
     * extend ProcessorCallback.
     */
    public interface HybridCallback {

        /**
         * 二维码识别码已获取
         *
         * @param urls 识别码
         * @return 是否已处理
         */
        boolean onUrlsReceived(List<String> urls);

        /**
         * 检测到异常
         *
         * @param error 错误码
         * @return try to handle this error
         */
        boolean onError(ClientError error);

        /**
         * 取消该操作
         */
        void onCancel();

        /**
         * 二维码显示
         *
         * @param qrcode 显示二维码
         */
        void onQrCodeReady(Bitmap qrcode);
    }

    /**
     * 内置FIDO2客户端的界面回调
     */
    public interface ViewCallback extends UiCallback {

        /**
         * 连接上外部认证器
         *
         * @param transports 连接的认证器类型
         */
        void onExternalView(Set<Transport> transports);

        /**
         * Empty defaults let implementers skip the passkey-finish and safety-key hooks.
         */
        @Override
        default void onPasskeyFinish(OperationType operationType) {
        }

        @Override
        default void onSafetyKeyRequestView(AuthSettings settings, InternalMessenger<SafetyKeyResult> messenger) {

        }
    }
}
