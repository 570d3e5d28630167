/*
 * Client for the QR-started hybrid flow, whose result is one status byte. The constructor loads a
 * cable client through the plugin loader and keeps the QR decoder only when the intent's data URI
 * decodes. execute needs a completion listener and an activity registered through initActivity. It
 * reuses or creates a QrExecutor on the newest live activity state and starts it once that
 * executor reports itself initialized.
 */
package fido.client.api;

import android.content.Context;

import app.auth3.AuthStrategy;
import app.qr.QrExecutor;
import app.qr2.QrDecoder;
import app.support.StatisticAgent;
import app.util.ByteUtils;
import app.util.Logger2;
import auth.transport.LocalTransport;
import cable.protocol.CableClient;
import com.garletra.fido2.client.ActivityState;
import fido2.request.CredentialRequest;

public final class HybridClient extends BaseClient<Byte> {

    public final CableClient hybridClient;
    public QrDecoder qrReader;

    public HybridClient(Context context, CredentialRequest credentialRequest) {
        super(context, credentialRequest);
        this.hybridClient = pluginLoader.createInstance("fido2HybridClass",
                CableClient.class,
                context);

        QrDecoder decoder = new QrDecoder();
        // When decoding fails, qrReader stays null; hasQrCode reports this, and the executor still
        // receives the null.
        if (decoder.decodeUri(credentialRequest.getIntent().getData())) {
            this.qrReader = decoder;
        }
    }

    public boolean hasQrCode() {
        return qrReader != null;
    }

    public void onStatus(Byte status) {
        super.notifyCompleted(status);
        // The completion is posted first; the status code is then added to the request params and
        // sent as a statistics event.
        request.addParam("statusCode", ByteUtils.byteToInt(status));
        StatisticAgent.onEvent(request.getParams());
    }

    public void execute(AuthStrategy authStrategy) {
        Logger2.e("Fido2QRAuthClient", "execute");
        checkState();

        // Throws if no live activity state has been registered.
        ActivityState lastActivityState = getLastActivityState(true);
        QrExecutor executor = lastActivityState.getExecutor(QrExecutor.class);
        if (executor == null) {
            executor = new QrExecutor(lastActivityState, this, hybridClient, qrReader);
            lastActivityState.addExecutor(executor);
        }

        executor.execute(authStrategy);
        Logger2.e("Fido2QRAuthClient", "executor state=" + executor.getState());

        if (executor.isInitialized()) {
            executor.start();
        }
    }

    public LocalTransport getLocalClient() {
        return localClient;
    }

    public enum HybridStatus {
        NOT_SUPPORTED,
        ERROR_QR_CODE,
        ERROR_BLE_OFF,
        ERROR_BLE_ADVERTISE,
        ERROR_CABLE_CONNECT,
        CLIENT_SHUTDOWN,
    }
}
