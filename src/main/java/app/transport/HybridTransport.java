package app.transport;

import app.attest.CborConverter;
import app.attest.PinUvAuthResponse;

import app.util.ByteUtils;
import app.util.Logger2;

import co.nstant.in.cbor.CborException;

import fido2.WebAuthnException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import webauthn2.Transport;

/**
 * The phone on the other end of the hybrid tunnel as a Transport. exec hands each command to the
 * listener, which encrypts and sends it, and blocks until processCtap brings the answer or stop
 * ends the session.
 */
public class HybridTransport extends BaseTransport<Object> {
    private static final String TAG = "HybridTransport";
    private static final byte CMD_GET_INFO = 0x04;
    private static final byte[] STOPPED = new byte[0];

    public interface Listener {
        void onHybridRequest(byte cmd, CborConverter data) throws CborException;
    }

    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private volatile Listener listener;
    /**
     * The command whose answer is awaited. The peer's first message after the handshake is its
     * getInfo, sent unasked, so the transport starts out waiting for getInfo.
     */
    private volatile int state = CMD_GET_INFO;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void processCtap(byte[] data) {
        Logger2.info(TAG, "processCtap:" + ByteUtils.toLogString(data));
        replies.offer(data == null ? new byte[]{127} : data);
    }

    public void stop() {
        replies.offer(STOPPED);
    }

    @Override
    public void prepare() {
    }

    @Override
    public byte[] exec(byte cmd, CborConverter cborConverter) throws WebAuthnException, CborException {
        state = cmd;
        listener.onHybridRequest(cmd, cborConverter);
        byte[] reply;
        try {
            reply = replies.take();
        } catch (InterruptedException e) {
            reply = STOPPED;
        }
        state = 0;
        if (reply == STOPPED) {
            replies.offer(STOPPED);
            throw new WebAuthnException((byte) 127, "hybrid transport stopped");
        }
        if (cmd != CMD_GET_INFO) {
            return reply;
        }
        // The post-handshake message: {1: getInfo} without its status byte.
        PinUvAuthResponse info = new PinUvAuthResponse();
        info.parseCbor(reply);
        return info.payload == null ? new byte[]{info.status} : ByteUtils.concat(new byte[]{info.status}, info.payload);
    }

    @Override
    public Transport[] getTransports() {
        return new Transport[]{Transport.HYBRID};
    }
}
