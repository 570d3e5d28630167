// Thin adapter: the tunnel WebSocket's error under the app.codec name; wraps nv-websocket-client's WebSocketException.
package app.codec;

public class CodecException extends Exception {
    public CodecException(Throwable cause) {
        super(cause);
    }
}
