// Stand-in for the hybrid tunnel server that HybridHand connects to, over org.java-websocket:Java-WebSocket, on loopback
// only. The authenticator phone opens /cable/new/<routing id>/<tunnel id>, the client phone then opens
// /cable/connect/<routing id>/<tunnel id>; the server joins the two and passes each binary message to the other side.
// When one side closes, the other is closed too.
package standin.cable;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TunnelServer extends WebSocketServer {
    private final Map<String, WebSocket> waiting = new ConcurrentHashMap<>();
    private final Map<WebSocket, WebSocket> peers = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public TunnelServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** The value for the setting cable.tunnel.base that points HybridHand here, once the server listens. */
    public String getBase() throws InterruptedException {
        started.await(5, TimeUnit.SECONDS);
        return "ws://127.0.0.1:" + getPort();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // /cable/<new|connect>/<routing id>/<tunnel id>[?query]
        String[] path = handshake.getResourceDescriptor().split("\\?")[0].split("/");
        if (path.length != 5) {
            conn.close(1008, "bad tunnel path");
            return;
        }
        String key = path[3] + "/" + path[4];
        if ("new".equals(path[2])) {
            waiting.put(key, conn);
            return;
        }
        WebSocket peer = waiting.remove(key);
        if (peer == null) {
            conn.close(1008, "unknown tunnel");
            return;
        }
        peers.put(conn, peer);
        peers.put(peer, conn);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        WebSocket peer = peers.get(conn);
        if (peer != null && peer.isOpen()) {
            peer.send(message);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.close(1003, "binary only");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        waiting.values().remove(conn);
        WebSocket peer = peers.remove(conn);
        if (peer != null) {
            peers.remove(peer);
            peer.close(1000, "peer closed");
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
