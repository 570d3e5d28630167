package cable.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import app.qr2.QrContents;
import app.qr2.QrDecoder;
import app.qr2.QrEncoder;

import com.xiaomi.fido2.HybridHand;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.cable.TunnelServer;

/**
 * Both roles of the hybrid handshake, each over its own HybridHand, through the tunnel stand-in
 * on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HybridTunnelTest {
    private final TunnelServer server = new TunnelServer();

    /** Records what the tunnel reports to a phone. */
    static class Phone implements CableClient.CableListener {
        final HybridHand hand = new HybridHand(RuntimeEnvironment.getApplication());
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        Phone() {
            hand.setOnCableListener(this);
        }

        @Override
        public void onConnect() {
            events.add("connect");
        }

        @Override
        public void onMessage(byte[] msg) {
            events.add(msg);
        }

        @Override
        public void onDisconnect() {
            events.add("disconnect");
        }

        @Override
        public void onError(Exception ex) {
            events.add(ex);
        }

        Object next() throws InterruptedException {
            return events.poll(5, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("cable.tunnel.base", server.getBase());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("cable.tunnel.base");
        server.stop(1000);
    }

    @Test
    public void handshakeAndMessagesBothWays() throws Exception {
        QrEncoder qr = new QrEncoder(QrContents.QrOperation.REG);
        QrDecoder scanned = new QrDecoder();
        assertTrue(scanned.decodeUri(Uri.parse("FIDO:/" + qr.getEncodedQrDigits())));

        Phone authenticator = new Phone();
        scanned.initRandomFields(authenticator.hand.getCableServerDomain());
        byte[] advert = scanned.getBleServiceData();
        authenticator.hand.connectFromAk("/cable/new", scanned.getBleNonceHex(), scanned.getQrKeyHex());
        assertEquals("connect", authenticator.next());

        // The client reads the advert: the tunnel server the authenticator named, and the same tunnel.
        assertTrue(qr.checkBleServiceData(advert));
        assertTrue(qr.setBleServiceData(advert));
        assertEquals("cable.i3ciebwk6ixfb.com", qr.getDomainName());
        Phone client = new Phone();
        client.hand.connectFromQr(qr.getDomainName(), "/cable/connect", qr.getBleNonceHex(), qr.getQrKeyHex());
        assertEquals("connect", client.next());

        QRInitiatedCrypto initiator = new QRInitiatedCrypto(qr);
        client.hand.sendBinary(initiator.startHandshake());
        QRAuthenticatorCrypto responder = new QRAuthenticatorCrypto(scanned);
        byte[] response = responder.handleHandshake((byte[]) authenticator.next());
        assertNotNull(response);
        authenticator.hand.sendBinary(response);
        initiator.processHandshakeResponse((byte[]) client.next());
        assertTrue(initiator.isReady());

        byte[] request = new byte[40];
        client.hand.sendBinary(initiator.encrypt(request));
        assertArrayEquals(request, responder.decrypt((byte[]) authenticator.next()));
        authenticator.hand.sendBinary(responder.encrypt(new byte[]{0, 1, 2}));
        assertArrayEquals(new byte[]{0, 1, 2}, initiator.decrypt((byte[]) client.next()));
        // A message is never accepted twice: the counters have moved on.
        byte[] sealed = responder.encrypt(new byte[]{7});
        initiator.decrypt(sealed);
        assertNull(initiator.decrypt(sealed));

        client.hand.disconnect();
        assertEquals("disconnect", client.next());
        assertEquals("disconnect", authenticator.next());
    }

    @Test
    public void handshakeFromAnotherQrCodeFails() throws Exception {
        QrEncoder qr = new QrEncoder(QrContents.QrOperation.SIGN);
        QrDecoder scanned = new QrDecoder();
        scanned.decodeUri(Uri.parse("FIDO:/" + qr.getEncodedQrDigits()));
        scanned.initRandomFields(new byte[]{15, 2});
        qr.setBleServiceData(scanned.getBleServiceData());
        byte[] handshake = new QRInitiatedCrypto(qr).startHandshake();

        QrDecoder other = new QrDecoder();
        other.decodeUri(Uri.parse("FIDO:/" + new QrEncoder(QrContents.QrOperation.SIGN).getEncodedQrDigits()));
        other.initRandomFields(new byte[]{15, 2});
        other.getBleServiceData();
        assertNull(new QRAuthenticatorCrypto(other).handleHandshake(handshake));
    }
}
