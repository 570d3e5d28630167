/*
 * Abstract transport contract: a subclass connects either from link parameters or from a
 * QR-derived domain and secret, sends binary payloads, and disconnects. It reports events to the
 * listener set beforehand and can draw a QR bitmap for a domain.
 */
package cable.protocol;

import android.content.Context;
import android.graphics.Bitmap;

public abstract  class CableClient {
    public Context mContext;

    public CableClient(Context context){
        mContext = context;
    }
    public abstract void connectFromAk(String urlScheme, String keyFile, String displayInfo);

    public abstract  void  connectFromQr(String domain, String secret, String deviceFavicon, String deviceDisplayName);

    public abstract byte[] getCableServerDomain();

    //publish binary data
    public abstract void sendBinary(byte[] payload);

    public abstract void disconnect();
    
    public abstract void setOnCableListener(CableListener listener);

    /**
     * Callbacks a subclass invokes for connection, incoming bytes, disconnection and errors.
     */
    public interface  CableListener{
        void onConnect();
        void onMessage(byte[] msg);
        void onDisconnect();
        void onError(Exception ex);
    }

    public  abstract Bitmap generateQrBitmap(String domain);
}
