/*
 * Runs a QR-initiated hybrid FIDO2 flow: build a QR payload for a register or sign request, show
 * it, wait for a matching BLE advertisement, then open a cable tunnel and drive Fido2Processor
 * over it. runExecute performs these steps in order on a disk-pool thread, while UI callbacks and
 * error handling are posted to the main thread. Most steps and callbacks check the shared state
 * first: once END is set they return early, so only the first error or result reaches the caller.
 * The session built from the QR payload encrypts outgoing frames and decrypts incoming ones after
 * the handshake started in onConnected.
 */
package app.qr;

import app.attest.CborConverter;
import app.fido.AppExecutors;
import app.fido2.executor.Fido2Executor.ExecutorState;
import app.qr2.QrContents;
import app.qr2.QrEncoder;
import app.transport.HybridTransport;
import app.util.ByteUtils;
import app.util.Logger2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cable.protocol.CableClient;
import cable.protocol.MessageProtocol;
import cable.protocol.QRInitiatedCrypto;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.client.ActivityState;
import com.garletra.fido2.client.ble.BleListener;
import com.garletra.fido2.client.ble.HybridBleScanExecutor;

import fido.client.api.ErrorException;
import fido.client.api.Fido2Client;

import fido2.Fido2Processor;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import webauthn.ClientResponse;
import webauthn.ErrorCode;
import webauthn.RegisterRequest;
import webauthn.SignRequest;

public class QrInitiatedExecutor extends Fido2Executor<Fido2Client, Fido2Client.HybridCallback> implements HybridTransport.Listener {

    private static final String TAG = "QrInitiatedExecutor";
    public QrEncoder qrRequest;
    public QRInitiatedCrypto session;
    /**
     * Created with the executor and given the client id and request in the constructor; it becomes
     * this executor's listener only after the cable connection starts.
     */
    public final HybridTransport transport = new HybridTransport();
    public HybridBleScanExecutor bleScanner;
    /**
     * Volatile so the handler assigned in onDisconnected is visible to release on whichever thread
     * calls it; release clears its pending posts.
     */
    public volatile Handler handler;

    public QrInitiatedExecutor(ActivityState activityState, Fido2Client request, CableClient cableClient) {
        super(activityState, request, cableClient);
        transport.setInitParam(request.getClientId(), request.getRequest());
    }

    private void onHybridError(Fido2Client.ClientError status, Intent intent) {
        // Guards against a second error, since several callbacks can report failure for the same
        // run.
        if (this.isEnd()) {
            Logger2.debug(TAG, "callHybridError isStateEnd,return");
            return;
        }
        this.setState(ExecutorState.END);
        // onError returns whether the view took over the failure; only if it did not is the
        // failure intent handed to the request.
        boolean isDisposed = view.onError(status);
        Logger2.info(TAG, "callHybridError isDisposed:" + isDisposed);
        if (!isDisposed) {
            this.request.handleFailure(intent);
        }
        release();
    }
    private void onHybridConnecting() {
        Logger2.info(TAG, "onHybridConnecting State:" + getState());
        if (isEnd()) {
            return;
        }
        view.onCancel();
    }

    private void runExecute() {
        Logger2.info(TAG, "execute start");
        if (isEnd()) {
            return;
        }
        try {
            // 1.generate Qr and check
            qrRequest = buildRequest();
            // buildRequest has already reported the error, so a null result just stops the run.
            if (qrRequest == null) {
                return;
            }

            // 2.generate session and qr code
            generateQrCode();

            // 3.start ble scan
            final byte[] bleResult = startBleScan();
            // Nothing was set by onResult; any error is reported by the scan listener, so this
            // branch only stops.
            if (ByteUtils.isEmpty(bleResult)) {
                Logger2.debug(TAG, "execute bleResult is null,return");
                return;
            }

            // 4.connect cable
            if (!connectCable(bleResult)) {
                return;
            }
            // The listener is set just before processing so onHybridRequest sends Fido2Processor's
            // commands over the encrypted cable.
            transport.setListener(this);
            ClientResponse clientResponse = new Fido2Processor(context, request.getRequest(), transport).process();
            // A cable error during processing may already have ended the run and reported failure,
            // so the result is dropped in that case.
            if (isEnd()) {
                Logger2.debug(TAG, "execute processor isStateEnd,return");
                return;
            }
            // 7.callback client api
            request.sendResult(request.getRequest().makeResponseSuccess(clientResponse));
        } catch (Exception e) {
            Logger2.error(TAG, "execute exception", e);
            // If an error callback already ended the run, the failure was reported there and is
            // not sent twice.
            if (isEnd()) {
                return;
            }
            request.handleFailure(request.getRequest().makeResponseException(e));
            release();
        }

        Logger2.info(TAG, "execute end");
    }

    private  void onQrCodeBitmap(Bitmap bitmap) {
        Logger2.info(TAG, "onQrCodeBitmap run");
        if (isEnd()) {
            return;
        }
        view.onQrCodeReady(bitmap);
    }


    public class CableListener extends Fido2Executor<Fido2Client, Fido2Client.HybridCallback>.BaseCableListener {
        @Override
        public void onConnectError(Exception e) {
            Logger2.warn(TAG, "MyCableListener onConnectError exception=" + e);
            super.onConnectError(e);
            // 3.1.callback client api
            ErrorException codeException = new ErrorException(ErrorCode.NETWORK_ERR);
            callHybridError(Fido2Client.ClientError.ERROR_CABLE_CONNECT, request.getRequest().makeResponseException(codeException));
        }

        private void handleDisconnect() {
            Logger2.debug(TAG, "MyCableListener onDisconnected run");
            ErrorException codeException = new ErrorException(ErrorCode.ABORT_ERR);
            callHybridError(Fido2Client.ClientError.ERROR_CABLE_CONNECT, request.getRequest().makeResponseException(codeException));
        }

        @Override
        public void onDisconnected() {
            Logger2.info(TAG, "MyCableListener onDisconnected State:" + QrInitiatedExecutor.this.getState());
            super.onDisconnected();

            if (QrInitiatedExecutor.this.isEnd()) {
                return;
            }
            // The abort is delayed one second on the main looper; release removes pending
            // callbacks, so a release within that second drops it.
            handler = Handler.createAsync(Looper.getMainLooper());
            handler.postDelayed(() -> handleDisconnect(), 1000);
        }

        @Override
        public void onConnected() {
            Logger2.info(TAG, "MyCableListener onConnected");
            // 5.start handshake
            if (QrInitiatedExecutor.this.isEnd()) {
                return;
            }
            // Only an unready session starts a handshake; its reply is consumed by the first
            // branch of onReceiveCableData.
            if (!session.isReady()) {
                sendToCable(session.startHandshake());
            }
        }
    }

    public final void callHybridError(Fido2Client.ClientError status, Intent intent) {
        Logger2.warn(TAG, "callHybridError status:" + status);
        // Errors come from the worker, scan and cable callbacks, so they are funnelled to the main
        // thread, where onHybridError checks and sets END.
        AppExecutors.getInstance().postToMainThread(() ->  onHybridError(status, intent));

    }
    public final boolean connectCable(byte[] bleResult) {
        // Parses the scanned advertisement into the QR state; a false result reports
        // ERROR_BLE_SCAN and stops runExecute.
        boolean isParsed = qrRequest.setBleServiceData(bleResult);
        Logger2.info(TAG, "connectCable isParsed=" + isParsed);
        if (!isParsed) {
            ErrorException codeException = new ErrorException(ErrorCode.UNKNOWN);
            callHybridError(Fido2Client.ClientError.ERROR_BLE_SCAN, request.getRequest().makeResponseException(codeException));
            return false;
        }

        AppExecutors.getInstance().postToMainThread(() ->  onHybridConnecting());
        // Set before connecting so release knows to send a shutdown frame and stop the transport.
        cableStarted = true;
        cableClient.setOnCableListener(new CableListener());
        String addOptions = "/cable/connect";
        String domainName = qrRequest.getDomainName();
        String secret = qrRequest.getBleNonceHex();
        String clientKey = qrRequest.getQrKeyHex();
        // Connects to the tunnel at the QR domain with path "/cable/connect", using the BLE nonce
        // and QR key in hex; outcomes arrive through CableListener.
        cableClient.connectFromQr(domainName, addOptions, secret, clientKey);

        return true;
    }

    public void execute() {
        Logger2.info(TAG, "execute");

        // RUNNING is set synchronously, so the isEnd checks in runExecute and the callbacks see a
        // live run before the worker starts.
        setState(ExecutorState.RUNNING);
        AppExecutors.getInstance().executeOnDiskPool(() ->  runExecute());
    }

    public final void generateQrCode() {
        // The session is created from the same encoder whose digits are shown, before the QR code
        // is displayed.
        session = new QRInitiatedCrypto(qrRequest);
        // 2.generate qr code
        String text = qrRequest.getEncodedQrDigits();
        // For example, digits "123" become the text "FIDO:/123" that is rendered into the bitmap.
        text = "FIDO:/" + text;
        Bitmap bitmap = cableClient.generateQrBitmap(text);

        AppExecutors.getInstance().postToMainThread(() ->  onQrCodeBitmap(bitmap));
    }

    public final QrEncoder buildRequest() {
        QrEncoder qrEncoder = null;
        if (this.request.getRequestOptions() instanceof RegisterRequest) {
            qrEncoder = new QrEncoder(QrContents.QrOperation.REG);
        } else if (this.request.getRequestOptions() instanceof SignRequest) {
            qrEncoder = new QrEncoder(QrContents.QrOperation.SIGN);
        }

        // Requests other than register or sign, or an encoder that yields no digits, are reported
        // as DATA_ERR with ERROR_QR_CODE.
        if (qrEncoder == null || TextUtils.isEmpty(qrEncoder.getEncodedQrDigits())) {
            ErrorException codeException = new ErrorException(ErrorCode.DATA_ERR);
            callHybridError(Fido2Client.ClientError.ERROR_QR_CODE, this.request.getRequest().makeResponseException(codeException));
            return null;
        }

        return qrEncoder;
    }

    public final byte[] startBleScan() {
        Logger2.info(TAG, "startBleScan");

        // The permission helper comes from activityState, so without it the scanner can't be
        // attached and the flow fails as ERROR_BLE_SCAN.
        if (activityState == null) {
            ErrorException codeException = new ErrorException(ErrorCode.UNKNOWN);
            callHybridError(Fido2Client.ClientError.ERROR_BLE_SCAN, this.request.getRequest().makeResponseException(codeException));
            return null;
        }

       // onResult stores bytes here; the value read at return is whatever was set by the time
       // execute returned, or null otherwise.
       final AtomicReference<byte[]> result = new AtomicReference<>();
        bleScanner = new HybridBleScanExecutor(this.context);
        // The encoder serves as the checker the scanner uses to test advertised service data.
        bleScanner.setServiceDataChecker(qrRequest);
        bleScanner.attach(activityState.getPermissionHelper());
        bleScanner.execute(new BleListener<byte[]>() {
            private void handlePermissionDenied(List<String> urls) {
                if (QrInitiatedExecutor.this.isEnd()) {
                    return;
                }
                QrInitiatedExecutor.this.setState(ExecutorState.END);
                // onUrlsReceived returns whether the view handled the denied permissions;
                // otherwise NOT_ALLOWED_ERR goes to the request.
                boolean isDisposed = view.onUrlsReceived(urls);
                Logger2.info(TAG, "onBlePermissionDenied isDisposed:" + isDisposed);
                if (!isDisposed) {
                    ErrorException codeException = new ErrorException(ErrorCode.NOT_ALLOWED_ERR);
                    request.handleFailure(request.getRequest().makeResponseException(codeException));
                }
                QrInitiatedExecutor.this.release();

            }
            @Override
            public void onPermissionDenied(List<String> urls) {
                Logger2.debug(TAG, "onBlePermissionDenied");
                AppExecutors.getInstance().postToMainThread(() ->  handlePermissionDenied(urls));
            }

            @Override
            public void onError(int status) {
                Logger2.debug(TAG, "onBleError code=" + status);
                Fido2Client.ClientError errorStatus = Fido2Client.ClientError.ERROR_BLE_SCAN;
                // Status 1 is reported as ERROR_BLE_OFF and every other status as ERROR_BLE_SCAN,
                // both with NOT_ALLOWED_ERR.
                if (status == 1) {
                    errorStatus = Fido2Client.ClientError.ERROR_BLE_OFF;
                }
                ErrorException codeException = new ErrorException(ErrorCode.NOT_ALLOWED_ERR);
                callHybridError(errorStatus, request.getRequest().makeResponseException(codeException));
            }
            @Override
            public void onResult(byte[] bytes) {
                Logger2.info(TAG, "onBleResult");
                result.set(bytes);
            }
        });
        return result.get();
    }

    @Override
    public void onHybridRequest(final byte cmd, final CborConverter data) throws CborException {
        Logger2.info(TAG, "onHybridRequest command:" + ByteUtils.toHex(new byte[]{cmd}));
        if(cmd == (byte) 0x04){
            // ignore getInfo command;
            return;
        }
        byte[] message = null;
        if (data != null) {
            // The command byte is framed with the CBOR bytes, or with a null payload when there is
            // no data, then encrypted by the session.
            message = MessageProtocol.encodeCommand(cmd, data.toBytes());
        } else {
            message = MessageProtocol.encodeCommand(cmd, null);
        }
        final byte[] realData = session.encrypt(message);
        sendToCable(realData);
    }

    @Override
    public void release() {
        Logger2.info(TAG, "release");
        // END is set first so callbacks arriving during teardown return early.
        this.state = ExecutorState.END;
        if (cableStarted) {
            // The shutdown frame is encrypted, so it is sent only when the session reports ready.
            if (session.isReady()) {
                Logger2.info(TAG, "send shutdown");
                byte[] data = new byte[1];
                data[0] = MessageProtocol.MessageType.SHUTDOWN.getCode();

                final byte[] bytes = session.encrypt(data);
                this.cableClient.sendBinary(bytes);
            }
            transport.stop();
        }

        super.release();

        if (bleScanner != null) {
            bleScanner.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onReceiveCableData(byte[] bytes) {
        Logger2.info(TAG, "onReceiveCableData");
        // Before the handshake completes, incoming bytes are taken as the handshake reply and are
        // not decrypted.
        if (!session.isReady()) {
            Logger2.info(TAG, "isAlreadyHandshake is false");
            session.processHandshakeResponse(bytes);
            return;
        }
        byte[] data = session.decrypt(bytes);

        // In transport state 4 the decrypted bytes are passed on as CTAP data directly; otherwise
        // they are parsed as a message, and only CTAP payloads are forwarded while other types are
        // logged and dropped.
        if (transport.getState() == 4) {
            transport.processCtap(data);
        } else {
            MessageProtocol message = new MessageProtocol(false, data);
            Logger2.info(TAG, "MessageType=" + message.getType());
            if (MessageProtocol.MessageType.CTAP == message.getType()) {
                transport.processCtap(message.getPayload());
            }
        }
    }


}
