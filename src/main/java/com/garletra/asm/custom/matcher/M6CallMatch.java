/*
 * Starts and stops fingerprint authentication for one context, passing the challenge's first eight
 * bytes as a long to FidoFpManager, and answers enrollment, hardware and id-list queries by
 * delegating to it.
 */
package com.garletra.asm.custom.matcher;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.dorrotro.android.utils.Logger;

/**
 *
 * Starts and stops fingerprint matching through FidoFpManager.
 *
 */
 
public class M6CallMatch {

    private static String TAG = "M6CallMatch";
    //
    private Context ctx = null;
    /**
     * One current signal per instance, so stopListening() cancels whatever startListening() began on this
     * object.
     */
    private CancellationSignal cancelSignal = new CancellationSignal();

    public M6CallMatch(Context c){
        ctx = c;
    }

    public void startListening(byte[] challenge, final FingerprintManager.AuthenticationCallback authenticationCb) {
        Logger.d(TAG,"startListening called");
        // A CancellationSignal cannot be reset once canceled, so a fresh one replaces it after
        // stopListening before authentication starts again.
        if (cancelSignal.isCanceled()) cancelSignal = new CancellationSignal();
        FidoFpManager.authenticate(ctx,challenge2long(challenge), cancelSignal, 0, authenticationCb, null);
    }

    public void stopListening() {
        Logger.d(TAG,"stopListening called");
        // Calling this before any start cancels the initial signal, and the next startListening
        // replaces it.
        cancelSignal.cancel();
    }

    public boolean hasEnrolledFingerprints(){
        Logger.d(TAG,"hasEnrolledFingerprints called");
        return FidoFpManager.findHasEnrolledFingerprints(ctx)== FidoFpManager.STATUS_FINGERS_YES;
    }

    public boolean isHardwareDetected(){
        Logger.d(TAG,"isHardwareDetected called");
        return FidoFpManager.isHardwareDetected(ctx);
    }
    public int[] getFingerIDList(){
        Logger.d(TAG,"getFingerIDList called");
        return FidoFpManager.getFingerIDList(ctx);
    }

    /**
     * Same big-endian packing as FidoFpManager.challenge2long: for example, bytes
     * {0,0,0,0,0,0,1,0} give 256, and the challenge must hold at least 8 bytes.
     */
    private long challenge2long(byte[] b){
        long resultLong=0;
        for(int i=0;i<8;i++){ // a long will take 8 bytes
            resultLong <<= 8;   //saved for first byte
            resultLong |= (b[i] & 0xff);   //make a int 0-255  &  challenge singed ->unsigned
        }
        Logger.d(TAG,"challenge2long resultLong:"+String.valueOf(resultLong));
        return resultLong;
    }
}//class
