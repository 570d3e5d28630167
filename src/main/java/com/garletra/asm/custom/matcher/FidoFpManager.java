/*
 * Queries enrollment, hardware presence and enrolled ids from the platform FingerprintManager, and
 * starts authentication through the manufacturer's fingerprint manager with the challenge packed
 * into a long. The static methods delegate to the FidoFpCompat implementation held in IMPL. When
 * IMPL is null they fall back to STATUS_FINGERS_UNCHECKED, false, an empty array, or no call.
 * challenge2long turns the first eight challenge bytes into that long.
 */
package com.garletra.asm.custom.matcher;

import android.content.Context;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.fingerprint.OplusFingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Log;

import java.util.List;

/**
 * Helper for fingerprint checks and authentication through {@link FingerprintManager}
 * and the manufacturer's fingerprint manager.
 */
public class FidoFpManager {

    /**
     * Result of findHasEnrolledFingerprints; UNCHECKED comes back only when no implementation is
     * set.
     */
    public  static final int STATUS_FINGERS_YES = 1;
    public  static final int STATUS_FINGERS_NO = 2;
    public  static final int STATUS_FINGERS_UNCHECKED = 3;

    /**
     * Operations the static helpers delegate to; in the shown implementation every method except
     * authenticate throws IllegalArgumentException on a null context.
     */
    interface FidoFpCompat {
        boolean findHasEnrolledFingerprints(Context context);
        boolean isHardwareDetected(Context context);
        int[] getFingerIDList(Context context);
        public void authenticate(Context context, long challenge, CancellationSignal cancel, int flags,
                          FingerprintManager.AuthenticationCallback callback, Handler handler);
    }

    static class FingerprintCompatManufacture implements FidoFpCompat  {
        private static final String TAG ="FingerprintCompatManufacture";

        @Override
        public boolean findHasEnrolledFingerprints(Context context){
            if (context == null) {
                throw new IllegalArgumentException("Must supply an Context");
            }
            FingerprintManager mFingerprintManager =(FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);
            return mFingerprintManager.hasEnrolledFingerprints();
        }

        @Override
        public boolean isHardwareDetected(Context context){
            if (context == null) {
                throw new IllegalArgumentException("Must supply an Context");
            }
            FingerprintManager mFingerprintManager =(FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);
            return mFingerprintManager.isHardwareDetected();

        }

        @Override
        public int[] getFingerIDList(Context context){
            if (context == null) {
                throw new IllegalArgumentException("Must supply an Context");
            }
            FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            //
            List<Fingerprint> fpList = fm.getEnrolledFingerprints();
            // Ids are copied in the order getEnrolledFingerprints returns them, and no enrolled
            // fingerprints gives an empty array.
            int[] idlist = new int[fpList.size()];
            Log.d(TAG,"number of fingerprint enrolled: " + fpList.size());
            for(int i =0 ; i< fpList.size(); i++){
                idlist[i] = fpList.get(i).getBiometricId();
            }
            return idlist;
        }

        @Override
        public void authenticate(Context context, long challenge, CancellationSignal cancel, int flags,
                          FingerprintManager.AuthenticationCallback callback, Handler handler) {
            Log.d(TAG,"authenticate fc:"+ challenge);
            // A new manufacturer manager is built on each call, and the long challenge, cancel
            // signal, flags, callback and handler are passed to authenticateFido unchanged.
            OplusFingerprintManager mOplusFingerprintManager = new OplusFingerprintManager(context);
            mOplusFingerprintManager.authenticateFido(challenge, cancel, flags, callback, handler);
        }
    }  //static class end

    /**
     * Set once at class load; nothing in this class replaces it.
     */
    private static FidoFpCompat IMPL  =  new FingerprintCompatManufacture();

    //Context
    private Context ctx;

    //
    private FingerprintManager fpManager;

    public static int findHasEnrolledFingerprints(Context context){
        if(IMPL != null){
            return IMPL.findHasEnrolledFingerprints(context)?STATUS_FINGERS_YES: STATUS_FINGERS_NO;
        }else {
            return STATUS_FINGERS_UNCHECKED;
        }
    }

    public static boolean isHardwareDetected(Context context){
        if(IMPL != null){
            return IMPL.isHardwareDetected(context);
        }else {
            return false;
        }
    }

    public static void authenticate(Context context, long challenge, CancellationSignal cancel, int flags,
                           FingerprintManager.AuthenticationCallback callback, Handler handler) {
        if(IMPL != null){
            IMPL.authenticate(context, challenge, cancel, flags, callback, handler);
        }
    }

    public static int[] getFingerIDList(Context context){
        if(IMPL != null){
            return IMPL.getFingerIDList(context);
        }else {
            return new int[0];
        }
    }

    /**
     * Reads b[0] to b[7] big-endian, masking each byte with 0xff so a byte such as 0x80 adds 128
     * instead of setting all higher bits. For {1,2,0,0,0,0,0,0xFF} the result is
     * 0x01020000000000FF, and a first byte of 0x80 or more gives a negative long. Bytes after the
     * eighth are ignored, and fewer than eight throw ArrayIndexOutOfBoundsException.
     */
    public static long challenge2long(byte[] b){
        long resultLong=0;
        for(int i=0;i<8;i++){ // a long will take 8 bytes
            resultLong <<= 8;   //saved for first byte
            resultLong |= (b[i] & 0xff);   //make a int 0-255  &  challenge singed ->unsigned
        }
        Log.d("FidoFpManager","challenge2long resultLong:"+String.valueOf(resultLong));
        return resultLong;
    }
}
