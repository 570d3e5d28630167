/*
 * Fingerprint matcher that runs each register or authenticate call through FPTActivity. showUI
 * starts the activity with the UI parameters and a Messenger, then blocks until a reply arrives on
 * the main looper. CallbackHandler stores the reply's result, uvt and user id in static fields and
 * wakes the waiting thread. The caller then turns that static state into a JsonUIOut for
 * onFinalize. showUI has to run off the main thread, because the reply is handled on the main
 * looper while the caller waits.
 */
package com.garletra.asm.custom.matcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.garletra.asm.R;
import com.dorrotro.android.fido.asm.sdk.exception.TooManyAttemptsException;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcher;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcherResultHandler;
import com.dorrotro.android.fido.asm.sdk.matcher.JsonUIOut;
import com.dorrotro.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * An implementation of IMatcher for an authenticator
 */
public class ECCMatcher implements IMatcher
{
    private Context mContext=null;
    /**
     * Static, so written by the handler and read by whichever instance is waiting. Each
     * constructor resets it to ERRORAUTH and clears uvt and userId.
     */
    static private IMatcher.RESULT mResult;
    static private String uvt;
    static private String userId;
    /**
     * Each enrolled finger id as 4 big-endian bytes, filled by register.
     */
    static private byte[] userIDs;
    M6CallMatch m6CallMatch;
    private Object lockObject = new Object();
    /**
     * Guarded by lockObject. It tells a real unlock apart from a spurious wake-up and is reset
     * after each wait, so the next showUI blocks again.
     */
    private boolean mUnlocked = false;
    public ECCMatcher(Context context)
    {
        Logger.d("context","application ECCMatcher context:"+context.toString());
        mContext = context;
        Logger.d("context","application ECCMatcher mContext:"+mContext.toString());

        m6CallMatch = new M6CallMatch(mContext);
        mResult = IMatcher.RESULT.ERRORAUTH;
        uvt = null;
        userId = null;
    }

    /*
     * Method to perform the enrollment process
     *
     * */
    @Override
    public IMatcher.RESULT register(String strUIParametersJSON, IMatcherResultHandler cb)
    {
        Logger.d(TAG,"This is a new version!");
        Logger.d(TAG,"Register UIParameters: " + strUIParametersJSON);

        showUI(strUIParametersJSON, false);

        // Built after the UI returns. For example, ids [1, 258] give 00 00 00 01 00 00 01 02.
        userIDs = new byte[m6CallMatch.getFingerIDList().length*4];
        for (int i=0; i < m6CallMatch.getFingerIDList().length; i++){
            Logger.d(TAG +" userIDs: ", m6CallMatch.getFingerIDList()[i] +" nubmer="+ i);

            System.arraycopy(int2Bytes(m6CallMatch.getFingerIDList()[i]),0,userIDs,i*4,4);
        }
        Logger.d(TAG +" userIDs byte: ", Arrays.toString(userIDs));

        JsonUIOut outJs = new JsonUIOut();
        // In register, CANCEL still reports state true but without a uvt. Only SUCCESS carries uvt
        // and userId, and every other result reports false.
        if(mResult == RESULT.CANCEL){
            outJs.setState(true);
        }else{
            if(mResult != RESULT.SUCCESS)
            {
                outJs.setState(false);
            }
            else{
                outJs.setUVT(uvt);
                outJs.setUserID(userId);
                outJs.setState(true);
            }
        }

        String strFinal = outJs.serialize();
        Logger.d(TAG + "jsonResult: ", strFinal);
        // If onFinalize throws TooManyAttemptsException, ERRORAUTH is returned instead of the
        // stored result.
        try {
            cb.onFinalize(strFinal);
        } catch (TooManyAttemptsException e) {
            return IMatcher.RESULT.ERRORAUTH;
        }
        return mResult;
    }

    /*
     * Method to authentication
     */
    @Override
    public IMatcher.RESULT authenticate(String strUIParametersJSON, IMatcherResultHandler cb)
    {


        // Returns without showing any UI when no fingerprint is enrolled.
        if (!m6CallMatch.hasEnrolledFingerprints()){
            Logger.d(TAG,"No Enrolled Fingerprints");

            return IMatcher.RESULT.ERRORAUTH;
        }
        Logger.d(TAG,"Authenticate UIParameters: " + strUIParametersJSON);
        showUI(strUIParametersJSON, true);
        JsonUIOut outJs = new JsonUIOut();
        // Unlike register, MISMATCH is also reported with state true.
        if (mResult==IMatcher.RESULT.CANCEL || mResult==IMatcher.RESULT.MISMATCH) {
            outJs.setState(true);
        } else{
            if(mResult != RESULT.SUCCESS)
            {
                outJs.setState(false);
            }
            else{
                // The authentication reply carries the uvt but never the user id.
                outJs.setUVT(uvt);

                outJs.setState(true);
            }
        }

        String strFinal = outJs.serialize();
        try {
            cb.onFinalize(strFinal);
        } catch (TooManyAttemptsException e) {
            return IMatcher.RESULT.ERRORAUTH;
        }

        return mResult;
    }

    @Override
    public RESULT manage(String strUIParametersJSON, IMatcherResultHandler cb) {
        Logger.e(TAG,"Setting called!");
        // No management UI; the call always reports ERRORAUTH.
        return IMatcher.RESULT.ERRORAUTH;
    }

    @Override
    public boolean isIDValid(byte[] arrID) {
        Logger.d(TAG,"isIDValid called");
        // Compares the ID bytes, decoded as text, with each finger id written in decimal. For
        // example, the bytes of "258" match id 258.
        String userID = new String(arrID);
        int[] fingerIDs = m6CallMatch.getFingerIDList();
        if (fingerIDs!=null) {
            for (int i = 0; i < fingerIDs.length; i++) {
                if (userID.equals("" + fingerIDs[i])) {
                    Logger.d(TAG,"userID found: " + userID + " = " + fingerIDs[i]);
                    return true;
                } else {
                    Logger.d(TAG,"userID not match: " + userID + " != " + fingerIDs[i]);
                }
            }
        }
        Logger.d(TAG,"No matched UserID");
        return false;
    }

    static final String TAG = "ECCMatcher";

    private static class CallbackHandler extends Handler {
        /**
         * Weak, so the handler does not keep the matcher alive. If the matcher is gone, the reply
         * still updates the static fields but nothing is woken.
         */
        private WeakReference<ECCMatcher> wake= null;

        public CallbackHandler(Looper looper) {
            super(looper);

        }
        public void setMatcher(ECCMatcher manage) {

            wake = new WeakReference<ECCMatcher>(manage);
            if(wake.get()!=null) {
                Logger.e(TAG,"init wake is:" + String.valueOf(wake.get()));
            } else {
                Logger.e(TAG,"init wake is null");
            }

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.d(TAG,"handleMessage");
            IMatcherResult rlt = (IMatcherResult)msg.obj;
            // Only codes 0 to 5 change the result; any other code keeps the previous one, while
            // uvt and userId are still overwritten.
            switch(rlt.result) {
                case 0: // success
                    mResult = IMatcher.RESULT.SUCCESS;
                    break;
                case 1: // cancel
                    mResult = IMatcher.RESULT.CANCEL;
                    break;
                case 2: // mismatch
                    mResult = IMatcher.RESULT.MISMATCH;
                    break;
                case 3: // too many attempts
                    mResult = IMatcher.RESULT.TOOMANYATTEMPTS;
                    break;
                case 4: // timeout
                    mResult = IMatcher.RESULT.TIMEOUT;
                    break;
                case 5: // authentication failure
                    mResult = IMatcher.RESULT.ERRORAUTH;
                    break;
            }
            uvt = rlt.uvt;
            userId = rlt.userId;
            if(wake!=null && wake.get()!=null) {
                // Wakes the matcher only after the static fields are written, so the waiting
                // thread reads this reply.
                wake.get().unlock();
            } else {
                Logger.e(TAG,"wake is null");
            }
        }
    }

    public IMatcher.RESULT showUI(String strUIParametersJSON, boolean isTransaction){
        Logger.d(TAG,"showUI class1");
        Logger.d("context","application showUI:"+mContext.toString());
        // Cleared before every UI run so an earlier uvt cannot be reported for this one.
        uvt = null;
        Intent intent = new Intent(mContext, FPTActivity.class);
        intent.putExtra("isTransaction",isTransaction);
        intent.putExtra("UIParameters", strUIParametersJSON);
        intent.putExtra("AAID",mContext.getString(R.string.aaid));

        // A new handler for each call, bound to the main looper. FPTActivity answers through the
        // Messenger placed in the intent.
        CallbackHandler handler = new CallbackHandler(Looper.getMainLooper());
        handler.setMatcher(this);
        Messenger callback = new Messenger(handler);
        intent.putExtra("callback", callback);
        mContext.startActivity(intent);
        Logger.d(TAG,"showUI prepare lock");
        // Blocks until the UI reports a result through the callback handler
        lock();
        Logger.d(TAG,"showUI prepare going");
        return mResult;
    }

    public void lock(){
        Logger.d(TAG,"lock lockObject:" + lockObject);
        synchronized (lockObject){
            try {
                // The loop rechecks the flag after spurious wake-ups. An interrupt ends the wait
                // early, and showUI then returns whatever result is stored.
                while (!mUnlocked) {
                    lockObject.wait();
                }
            } catch (InterruptedException e) {
            }
            mUnlocked = false;
        }
    }
    /**
     * Sets the flag under lockObject before notify, so a thread that has not started waiting yet
     * still sees it and does not block.
     */
    public synchronized void unlock(){
        Logger.d(TAG,"unlock lockObject:" + lockObject);
        synchronized (lockObject){
            mUnlocked = true;
            lockObject.notify();
        }
    }


    /**
     * Big-endian: for 258 the shifts are 24, 16, 8 and 0, giving 00 00 01 02.
     */
    private byte[] int2Bytes(int num) {
        byte[] byteNum = new byte[4];
        for (int ix = 0; ix < 4; ++ix) {
            int offset = 32 - (ix + 1) * 8;
            byteNum[ix] = (byte) ((num >> offset) & 0xff);
        }
        return byteNum;
    }
    /**
     * No-op: a UI run already in progress is not stopped.
     */
    public void cancel() {}
}
