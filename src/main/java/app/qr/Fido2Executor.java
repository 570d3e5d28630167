package app.qr;

import cable.protocol.CableClient;

import com.garletra.fido2.client.ActivityState;

import app.util.Logger2;

/**
 * An executor that talks to the other phone through the hybrid tunnel. Messages from the tunnel go
 * to onReceiveCableData; release also closes the tunnel, so the next run connects afresh.
 */
public abstract class Fido2Executor<T, L> extends app.fido2.executor.Fido2Executor<T, L> {
    public final CableClient cableClient;
    public volatile boolean cableStarted;

    public Fido2Executor(ActivityState activityState, T request, CableClient cableClient) {
        super(activityState, request);
        this.cableClient = cableClient;
    }

    public abstract void onReceiveCableData(byte[] bytes);

    public void sendToCable(byte[] bytes) {
        cableClient.sendBinary(bytes);
    }

    @Override
    public void release() {
        super.release();
        cableClient.disconnect();
    }

    public class BaseCableListener implements CableClient.CableListener {
        public void onConnected() {
            Logger2.info("CableListener", "onConnected");
        }

        public void onDisconnected() {
            Logger2.info("CableListener", "onDisconnected");
        }

        public void onConnectError(Exception e) {
            Logger2.warn("CableListener", "onConnectError " + e);
        }

        @Override
        public void onConnect() {
            onConnected();
        }

        @Override
        public void onMessage(byte[] msg) {
            onReceiveCableData(msg);
        }

        @Override
        public void onDisconnect() {
            onDisconnected();
        }

        @Override
        public void onError(Exception ex) {
            onConnectError(ex);
        }
    }
}
