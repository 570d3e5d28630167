// Thin adapter: a WebSocket close frame under the app.codec name, over nv-websocket-client's WebSocketFrame.
package app.codec;

import com.neovisionaries.ws.client.WebSocketFrame;

public class CloseFrame {
    private final WebSocketFrame frame;

    CloseFrame(WebSocketFrame frame) {
        this.frame = frame;
    }

    static CloseFrame of(WebSocketFrame frame) {
        return frame == null ? null : new CloseFrame(frame);
    }

    public String getMessage() {
        return frame.getCloseReason();
    }
}
