/*
 * Implements the transport by handing each request buffer, with its full length, to a fresh daemon
 * manager instance and returning its reply, logging both.
 */
package app.credential;

import app.util.ByteUtils;
import fido.daemon.FidoDaemonManager;
import app.util.Logger2;
import core.AppContext;

public class TeeConnector implements AppContext.Transport {
    private static final String TAG = "TeeConnector";

    @Override
    public byte[] sendData(byte[] data) {
        Logger2.log(TAG, "sendData>>>send data:" + ByteUtils.bytesToString(data));
        byte[] response = FidoDaemonManager.createInstance().execute(data, data.length);
        Logger2.log(TAG, "sendData>>>exec response:" + ByteUtils.bytesToString(response));
        return response;
    }
}
