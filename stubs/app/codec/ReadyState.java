// Thin adapter: the tunnel WebSocket's state under the app.codec name, same values as nv-websocket-client's WebSocketState.
package app.codec;

public enum ReadyState {
    CREATED, CONNECTING, OPEN, CLOSING, CLOSED
}
