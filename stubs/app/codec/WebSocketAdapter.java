// Thin adapter: the tunnel WebSocket callbacks under the app.codec names (nv-websocket-client's WebSocketAdapter shape).
package app.codec;

import java.util.List;
import java.util.Map;

public class WebSocketAdapter {
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
    }

    public void onCloseFrame(WebSocket websocket, CloseFrame frame) {
    }

    public void onConnectError(WebSocket websocket, CodecException exception) {
    }

    public void onDisconnected(WebSocket websocket, CloseFrame serverCloseFrame, CloseFrame clientCloseFrame,
                               boolean closedByServer) {
    }

    public void onBinaryMessage(WebSocket websocket, byte[] binary) {
    }
}
