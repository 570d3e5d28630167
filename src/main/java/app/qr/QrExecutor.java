package app.qr;

import app.auth3.AuthStrategy;
import app.fido.AppExecutors;
import app.qr2.QrDecoder;
import app.util.Logger2;

import cable.protocol.CableClient;
import cable.protocol.MessageProtocol;
import cable.protocol.QRAuthenticatorCrypto;

import com.garletra.fido2.client.ActivityState;
import com.garletra.fido2.client.ble.BleListener;
import com.garletra.fido2.client.ble.HybridBleAdvertiser;

import fido.client.api.HybridClient;

import java.util.List;

/**
 * This phone as the authenticator of a scanned hybrid QR code: connects the tunnel, advertises the
 * tunnel over BLE, answers the client's handshake and serves its request through the AuthStrategy.
 * The status of the answer goes to HybridClient.onStatus, failures to AuthStrategy.onFailure.
 */
public class QrExecutor extends Fido2Executor<HybridClient, AuthStrategy> {
    private static final String TAG = "QrExecutor";
    public final QrDecoder qrReader;
    public final QRAuthenticatorCrypto session;
    public HybridBleAdvertiser advertiser;
    /**
     * Set once the answer is sent: the client's shutdown and the tunnel's close then end the run
     * quietly.
     */
    public volatile boolean answered;

    public QrExecutor(ActivityState activityState, HybridClient client, CableClient cableClient, QrDecoder qrReader) {
        super(activityState, client, cableClient);
        this.qrReader = qrReader;
        this.session = new QRAuthenticatorCrypto(qrReader);
    }

    public HybridClient getClient() {
        return request;
    }

    public void execute(AuthStrategy authStrategy) {
        setView(authStrategy);
    }

    public void start() {
        Logger2.info(TAG, "start");
        setState(ExecutorState.RUNNING);
        AppExecutors.getInstance().executeOnDiskPool(() -> connectCable());
    }

    private void connectCable() {
        // The advert's last two bytes name the tunnel server; the routing id and tunnel id name the tunnel.
        qrReader.initRandomFields(cableClient.getCableServerDomain());
        cableStarted = true;
        cableClient.setOnCableListener(new CableListener());
        cableClient.connectFromAk("/cable/new", qrReader.getBleNonceHex(), qrReader.getQrKeyHex());
    }

    private void startAdvertise() {
        if (isEnd()) {
            return;
        }
        advertiser = new HybridBleAdvertiser(context);
        advertiser.setServiceData(qrReader.getBleServiceData());
        advertiser.attach(activityState.getPermissionHelper());
        advertiser.execute(new BleListener<Boolean>() {
            @Override
            public void onPermissionDenied(List<String> permissions) {
                AppExecutors.getInstance().postToMainThread(() -> {
                    AuthStrategy strategy = view;
                    if (!isEnd()) {
                        release();
                        strategy.onListResult(permissions);
                    }
                });
            }

            @Override
            public void onResult(Boolean result) {
            }

            @Override
            public void onError(int errorCode) {
                Logger2.warn(TAG, "advertise error " + errorCode);
                fail(errorCode == 1 ? HybridClient.HybridStatus.ERROR_BLE_OFF
                        : HybridClient.HybridStatus.ERROR_BLE_ADVERTISE, null);
            }
        });
    }

    /**
     * Reported once, on the main thread, unless the answer was already sent; the executor is
     * released first.
     */
    private void fail(HybridClient.HybridStatus status, Exception exception) {
        Logger2.warn(TAG, "fail " + status + " " + exception);
        AppExecutors.getInstance().postToMainThread(() -> {
            AuthStrategy strategy = view;
            if (!isEnd()) {
                release();
                if (!answered) {
                    strategy.onFailure(status, exception);
                }
            }
        });
    }

    private void reply(byte status, byte[] response) {
        if (isEnd()) {
            return;
        }
        sendToCable(session.encrypt(MessageProtocol.encodeCtap(response)));
        answered = true;
        request.onStatus(status);
    }

    private void process(MessageProtocol message) {
        view.process(this, message.getMessage(), new AuthStrategy.ProcessCallback() {
            @Override
            public void onError(byte errorCode) {
                reply(errorCode, new byte[]{errorCode});
            }

            @Override
            public void onSuccess(byte[] response) {
                reply(response[0], response);
            }
        });
    }

    @Override
    public void onReceiveCableData(byte[] bytes) {
        if (isEnd()) {
            return;
        }
        if (!session.isReady()) {
            byte[] response = session.handleHandshake(bytes);
            if (response == null) {
                fail(HybridClient.HybridStatus.ERROR_CABLE_CONNECT, null);
                return;
            }
            sendToCable(response);
            // The first message after the handshake carries this authenticator's getInfo.
            sendToCable(session.encrypt(view.getAkInfo()));
            return;
        }
        MessageProtocol message = new MessageProtocol(true, session.decrypt(bytes));
        Logger2.info(TAG, "MessageType=" + message.getType());
        if (message.getType() == MessageProtocol.MessageType.SHUTDOWN) {
            fail(HybridClient.HybridStatus.CLIENT_SHUTDOWN, null);
        } else if (message.getType() == MessageProtocol.MessageType.CTAP) {
            // The local authenticator may wait for the user, so it does not hold up the tunnel.
            AppExecutors.getInstance().executeOnDiskPool(() -> process(message));
        }
    }

    @Override
    public void release() {
        Logger2.info(TAG, "release");
        this.state = ExecutorState.END;
        if (advertiser != null) {
            advertiser.cancel();
        }
        super.release();
    }

    public class CableListener extends BaseCableListener {
        @Override
        public void onConnected() {
            super.onConnected();
            AppExecutors.getInstance().executeOnDiskPool(() -> startAdvertise());
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            fail(HybridClient.HybridStatus.ERROR_CABLE_CONNECT, null);
        }

        @Override
        public void onConnectError(Exception e) {
            super.onConnectError(e);
            fail(HybridClient.HybridStatus.ERROR_CABLE_CONNECT, e);
        }
    }
}
