// Thin adapter: the tunnel WebSocket factory under the app.codec names, handed on to com.neovisionaries:nv-websocket-client.
package app.codec;

import java.io.IOException;

public class WebSocketFactory {
    public WebSocket createSocket(String uri, int timeout) throws IOException {
        return new WebSocket(new com.neovisionaries.ws.client.WebSocketFactory().createSocket(uri, timeout));
    }
}
