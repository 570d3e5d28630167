/*
 * Runs a cable transport over a single WebSocket. connectFromAk or connectFromQr opens the socket,
 * sendBinary pushes frames, and disconnect tears the socket down. Socket events pass through the
 * inner listener to whichever CableListener setOnCableListener stored last, so the listener must
 * be set before connecting or onConnect is missed. mWebSocket is the shared state: while it is
 * non-null, any new connect is refused, and it returns to null on a connect failure or a
 * disconnect. The class also renders QR bitmaps.
 */
package com.xiaomi.fido2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.garletra.fido2.ui.QRAuthenticatorActivity;

import app.codec.CloseFrame;
import app.codec.CodecException;
import app.codec.ReadyState;
import app.codec.WebSocket;
import app.codec.WebSocketAdapter;
import app.codec.WebSocketFactory;

import app.context.AppContextHolder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import app.util.Logger2;
import com.google.zxing.common.BitMatrix;
import app.tz.TzSigner;

import cable.protocol.CableClient;

import qrcode.ErrorCorrectionLevel;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HybridHand extends CableClient {
    private static final String TAG = "MyHybridHand";
    /**
     * URL-safe alphabet with no line wrapping, so the signature stays on a single header line.
     */
    private static final int BASE64_FLAG = Base64.URL_SAFE | Base64.NO_WRAP;
    /**
     * A close frame whose message equals this text exactly is turned into an error and a
     * disconnect in onCloseFrame.
     */
    public static final String TZ_INVALID = "tz valid error";

    private CableListener mTransportListener = null;
    private WebSocket mWebSocket = null;

    public HybridHand(Context context) {
        super(context);
    }

    /**
     * The inner listener reads the callback through this accessor; it returns null until
     * setOnCableListener runs.
     */
    public static CableListener getTransportListener(HybridHand hybridHand) {
        return hybridHand.mTransportListener;
    }


    // The setting cable.tunnel.base (for example ws://127.0.0.1:PORT) points the tunnel at this machine.
    private static String tunnelBase(String host) {
        return System.getProperty("cable.tunnel.base", "wss://" + host);
    }

    @Override
    public void connectFromAk(String cableUrl, String mainKey, String eidKey) {
        Logger2.error(TAG, "connectFromAk");
        // Only one connection at a time; callers must call disconnect before connecting again.
        if (mWebSocket != null) {
            Logger2.error(TAG, "connectFromAk error by mWebSocket not null");
            return;
        }

        try {
            // The URL is base + cableUrl + "/" + mainKey + "/" + eidKey + "?type=phone"; cableUrl
            // is appended straight after the host, so it supplies any leading slash.
            String qqrUrl = tunnelBase("cable.i3ciebwk6ixfb.com") + cableUrl + "/" + mainKey + "/" + eidKey + "?type=phone";

            Logger2.error(TAG, "connectFromAk url=" + qqrUrl);

            mWebSocket = new WebSocketFactory().createSocket(qqrUrl, 60 * 1000);
            mWebSocket.setConnectionLostTimeout(5);
            mWebSocket.setTcpNoDelay(false);
            mWebSocket.addListener(new WebSocketListener());
            // A 15-character random text, the first 15 characters of a UUID string, sent as
            // Tz-Content next to its signature and the signer's ID.
            String text = UUID.randomUUID().toString().substring(0, 15);
            final TzSigner tz = new TzSigner(AppContextHolder.getContext());
            // When no signer is available, the connection still goes ahead, without any Tz
            // headers.
            if (tz.isAvailable()) {
                mWebSocket.addHeader("Tz-Id", tz.getId());
                mWebSocket.addHeader("Tz-Sign", Base64.encodeToString(tz.sign(text.getBytes(StandardCharsets.UTF_8)), BASE64_FLAG));
                mWebSocket.addHeader("Tz-Content", text);
            }
            mWebSocket.connect();
            mWebSocket.setConnectionTimeout(5 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the field after any failure allows a later connect attempt.
            mWebSocket = null;
        }
    }


    @Override
    public void connectFromQr(String server, String cableUrl, String mainKey, String eidKey) {
        Logger2.error(TAG, "connectFromQr:" + server);
        if (mWebSocket != null) {
            Logger2.error(TAG, "connectFromQr error by mWebSocket not null");
            return;
        }

        try {
            // Unlike the AK path, this uses the caller's server, adds no query string and no Tz
            // headers, and requests the "fido.cable" subprotocol.
            String qqrUrl = tunnelBase(server) + cableUrl + "/" + mainKey + "/" + eidKey;

            Logger2.error(TAG, "connectFromQr url=" + qqrUrl);

            mWebSocket = new WebSocketFactory().createSocket(qqrUrl, 60 * 1000);
            mWebSocket.addHeaderProtocol("fido.cable");
            mWebSocket.setConnectionLostTimeout(5);
            mWebSocket.setTcpNoDelay(false);
            mWebSocket.addListener(new WebSocketListener());

            mWebSocket.connect();
            mWebSocket.setConnectionTimeout(5 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            mWebSocket = null;
        }
    }

    @Override
    public void disconnect() {
        Logger2.error(TAG, "disconnect");
        if (mWebSocket != null) {
            mWebSocket.disconnect();
        }
        // Cleared unconditionally, so the next connect is accepted even if no socket existed.
        mWebSocket = null;
    }

    @Override
    public Bitmap generateQrBitmap(String url) {
        int QR_WIDTH = 600;
        int QR_HEIGHT = 600;

        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // High error correction plus a UTF-8 character set, so non-ASCII URLs encode.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix martix = writer.encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);

            int width = martix.getWidth();
            int height = martix.getHeight();

            // Sized from the matrix rather than from 600x600, since the encoder's output
            // dimensions are read back.
            int[] pixels = new int[width * height];
            //下面这里按照二维码的算法，逐个生成二维码的图片，
            //两个for循环是图片横列扫描的结果
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (martix.get(x, y)) {
                        // Set modules become opaque black; unset modules become white with zero
                        // alpha, so the background shows through them.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0x00ffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        } catch (WriterException e) {
            // Returns null when encoding fails, so callers must check for it.
            return null;
        }
    }

    @Override
    public byte[] getCableServerDomain() {
        Logger2.error(TAG, "Try get domain");


        // The same fixed two bytes are returned on every call.
        final byte[] SYNC_BLE_SET_CABLE_TYPE_NEW = {15, 2};

        return SYNC_BLE_SET_CABLE_TYPE_NEW;
    }

    @Override
    public void sendBinary(byte[] bytes) {
        Logger2.error(TAG, "sendBinary: " + bytes.toString());
        if (mWebSocket == null) {
            Logger2.error(TAG, "sendBinary error by mWebSocket is null");
            return;
        }
        ReadyState state = mWebSocket.getReadyState();
        Logger2.error(TAG, "sendBinary state=" + state);
        // Frames go out only in OPEN or CLOSING; in any other state they are dropped, and the
        // listener is not told.
        if (state != ReadyState.OPEN && state != ReadyState.CLOSING) {
            Logger2.error(TAG, "sendBinary error by state");
            return;
        }
        mWebSocket.sendBinary(bytes);
    }

    @Override
    public void setOnCableListener(CableListener transportListener) {
        Logger2.error(TAG, "setOnTransportListener");
        mTransportListener = transportListener;
    }

    /**
     * Each callback fetches the listener at the moment of the event, so a later setOnCableListener
     * takes effect for subsequent events; with no listener, events are only logged.
     */
    public class WebSocketListener extends WebSocketAdapter {

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            Logger2.error(TAG, "onConnected");
            if (getTransportListener(HybridHand.this) != null) {
                getTransportListener(HybridHand.this).onConnect();
            }
        }

        @Override
        public void onCloseFrame(WebSocket websocket, CloseFrame frame) {
            Logger2.error(TAG, "onCloseFrame");
            // Close frames with any other message only log here; the disconnect itself reaches the
            // listener through onDisconnected.
            if (frame.getMessage().equals(TZ_INVALID)) {
                if (getTransportListener(HybridHand.this) != null) {
                    getTransportListener(HybridHand.this).onError(new QRAuthenticatorActivity.HybridException());
                }
                // disconnect nulls mWebSocket, so a fresh connect becomes possible.
                HybridHand.this.disconnect();
            }
        }

        @Override
        public void onConnectError(WebSocket websocket, CodecException exception) {
            Logger2.error(TAG, "onConnectError: " + exception);
            if (getTransportListener(HybridHand.this) != null) {
                getTransportListener(HybridHand.this).onError(exception);
            }
        }

        @Override
        public void onDisconnected(WebSocket websocket,
                                   CloseFrame serverCloseFrame, CloseFrame clientCloseFrame,
                                   boolean closedByServer) {
            Logger2.error(TAG, "onDisconnected: closedByServer=" + closedByServer);
            if (getTransportListener(HybridHand.this) != null) {
                getTransportListener(HybridHand.this).onDisconnect();
            }
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] binary) {
            Logger2.error(TAG, "onBinaryMessage");
            if (getTransportListener(HybridHand.this) != null) {
                getTransportListener(HybridHand.this).onMessage(binary);
            }
        }
    }
}
