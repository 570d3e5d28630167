// Thin adapter: the tunnel WebSocket under the app.codec names, handed on to com.neovisionaries:nv-websocket-client.
package app.codec;

import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.net.SocketException;
import java.util.List;
import java.util.Map;

public class WebSocket {
    private final com.neovisionaries.ws.client.WebSocket socket;
    private boolean tcpNoDelay;

    WebSocket(com.neovisionaries.ws.client.WebSocket socket) {
        this.socket = socket;
    }

    public void addHeader(String name, String value) {
        socket.addHeader(name, value);
    }

    public void addHeaderProtocol(String protocol) {
        socket.addProtocol(protocol);
    }

    // Seconds without traffic before the link counts as lost: kept alive by pings at that interval.
    public void setConnectionLostTimeout(int seconds) {
        socket.setPingInterval(seconds * 1000L);
    }

    // The TCP socket exists only once connect opens it, so the flag is applied there.
    public void setTcpNoDelay(boolean on) {
        tcpNoDelay = on;
    }

    // The connect timeout is given to createSocket; a later value has nothing left to change.
    public void setConnectionTimeout(int millis) {
    }

    public void addListener(WebSocketAdapter adapter) {
        socket.addListener(new com.neovisionaries.ws.client.WebSocketAdapter() {
            @Override
            public void onConnected(com.neovisionaries.ws.client.WebSocket ws, Map<String, List<String>> headers) {
                adapter.onConnected(WebSocket.this, headers);
            }

            @Override
            public void onCloseFrame(com.neovisionaries.ws.client.WebSocket ws, WebSocketFrame frame) {
                adapter.onCloseFrame(WebSocket.this, new CloseFrame(frame));
            }

            @Override
            public void onConnectError(com.neovisionaries.ws.client.WebSocket ws, WebSocketException e) {
                adapter.onConnectError(WebSocket.this, new CodecException(e));
            }

            @Override
            public void onDisconnected(com.neovisionaries.ws.client.WebSocket ws, WebSocketFrame server,
                                       WebSocketFrame client, boolean closedByServer) {
                adapter.onDisconnected(WebSocket.this, CloseFrame.of(server), CloseFrame.of(client), closedByServer);
            }

            @Override
            public void onBinaryMessage(com.neovisionaries.ws.client.WebSocket ws, byte[] binary) {
                adapter.onBinaryMessage(WebSocket.this, binary);
            }
        });
    }

    public void connect() throws CodecException {
        try {
            socket.connect();
            socket.getSocket().setTcpNoDelay(tcpNoDelay);
        } catch (WebSocketException e) {
            throw new CodecException(e);
        } catch (SocketException e) {
            throw new CodecException(e);
        }
    }

    public void disconnect() {
        socket.disconnect();
    }

    public ReadyState getReadyState() {
        return ReadyState.valueOf(socket.getState().name());
    }

    public void sendBinary(byte[] payload) {
        socket.sendBinary(payload);
    }
}
