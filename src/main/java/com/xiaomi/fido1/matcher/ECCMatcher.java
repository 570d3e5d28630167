/*
 * Runs fingerprint user verification by launching FPTActivity and blocking until it reports back.
 * showUI builds an intent carrying the UI parameters, the AAID, an optional sensor rectangle and a
 * Messenger around a CallbackHandler on the main looper, starts the activity and then waits in
 * lock(). When the activity sends a message, handleMessage stores the result code, UVT and user ID
 * in static fields and calls unlock() on the matcher, which releases the wait. register and
 * authenticate then turn those static values into a JsonUIOut for the result handler. Because the
 * values are static, every instance shares them, and each constructor resets them.
 */
package com.xiaomi.fido1.matcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.dorrotro.android.fido.asm.sdk.exception.TooManyAttemptsException;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcher;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcherResultHandler;
import com.dorrotro.android.fido.asm.sdk.matcher.JsonUIOut;
import com.dorrotro.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import app.util2.SystemPropertiesUtil;

public class ECCMatcher implements IMatcher {
    public static final String TAG = "ECCMatcher";

    /**
     * Big-endian packing of the finger ID list, built by register and only logged in this class.
     */
    private static byte[] userIDs;
    /**
     * The last matcher outcome, written by the constructor and by CallbackHandler and read after
     * showUI returns.
     */
    private static IMatcher.RESULT mResult;
    private Object lockObject = new Object();
    /**
     * Set by unlock and cleared by lock, both under lockObject, so an unlock that arrives before
     * lock is not lost and lock then returns at once.
     */
    private boolean mUnlocked = false;
    public M6CallMatch m6CallMatch;

    private static String uvt;
    private static String userId;
    private Context mContext;
    private static SystemPropertiesUtil systemPropertiesUtil = new SystemPropertiesUtil();

    /**
     * Resets the shared result to ERRORAUTH and clears the UVT and user ID, so a result left by an
     * earlier matcher is not reported by this one.
     */
    public ECCMatcher(Context context) {
        Logger.d("context", "application ECCMatcher context:" + context.toString());
        this.mContext = context;
        Logger.d("context", "application ECCMatcher mContext:" + mContext.toString());
        this.m6CallMatch = new M6CallMatch();
        this.mResult = IMatcher.RESULT.ERRORAUTH;
        ECCMatcher.uvt = null;
        ECCMatcher.userId = null;
    }

    /**
     * Runs on the main looper and receives the message sent through the Messenger. It holds the
     * matcher only through a weak reference, so the handler does not keep the matcher alive.
     */
    public static class CallbackHandler extends Handler {
        private WeakReference<ECCMatcher> wake = null;

        public CallbackHandler(Looper looper) {
            super(looper);
        }

        public void setMatcher(ECCMatcher matcher) {
            wake = new WeakReference<ECCMatcher>(matcher);
            if (wake.get() != null) {
                Logger.e(TAG, "init wake is:" + wake.get());
            } else {
                Logger.e(TAG, "init wake is null");
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.d(TAG, "handleMessage");
            // msg.obj must be an IMatcherResult. Codes 0 to 5 map in order to SUCCESS, CANCEL,
            // MISMATCH, TOOMANYATTEMPTS, TIMEOUT and ERRORAUTH, and any other code leaves mResult
            // at its earlier value.
            IMatcherResult result1 = (IMatcherResult) msg.obj;
            switch (result1.result) {
                case 0:
                    setResult(IMatcher.RESULT.SUCCESS);
                    break;
                case 1:
                    setResult(IMatcher.RESULT.CANCEL);
                    break;
                case 2:
                    setResult(IMatcher.RESULT.MISMATCH);
                    break;
                case 3:
                    setResult(IMatcher.RESULT.TOOMANYATTEMPTS);
                    break;
                case 4:
                    setResult(IMatcher.RESULT.TIMEOUT);
                    break;
                case 5:
                    setResult(IMatcher.RESULT.ERRORAUTH);
                    break;
            }
            // The UVT and user ID are stored for every code, not only on success.
            setUvt(result1.uvt);
            setUserId(result1.userId);
            // This releases the thread blocked in showUI.
            if (wake != null && wake.get() != null) {
                wake.get().unlock();
            } else {
                Logger.e(TAG, "wake is null");
            }
        }
    }

    /**
     * These setters are static, so values set here are seen by every ECCMatcher instance.
     */
    public static void setResult(IMatcher.RESULT result) {
        mResult = result;
    }

    public static void setUvt(String u) {
        uvt = u;
    }

    public static void setUserId(String u) {
        userId = u;
    }

    /**
     * Returns the sensor rectangle as {left, right, top, bottom}, or null when the boolean
     * property is false or the location or size property has no comma. showUI passes the result to
     * FPTActivity as request_location.
     */
    private int[] getScreenFpParam() {
        Logger.d(TAG, "getScreenFpParam");
        boolean supportLbeSensor = SystemPropertiesUtil.getBooleanProperty("ro.hardware.fp.fod");
        int[] sfpParam = null;
        if (supportLbeSensor) {
            Logger.d(TAG, "getScreenFpParam ok");
            int[] location = new int[4];
            String fodLocationXY = SystemPropertiesUtil.getStringProperty("persist.vendor.sys.fp.fod.location.X_Y", "");
            String fodSizeWH = SystemPropertiesUtil.getStringProperty("persist.vendor.sys.fp.fod.size.width_height", "");
            String fppReolution = SystemPropertiesUtil.getStringProperty("persist.sys.miui_resolution", "");
            String fppDefaultReolution = SystemPropertiesUtil.getStringProperty("persist.sys.miui_default_resolution", "");
            if ((fodLocationXY != null) && fodLocationXY.contains(",")) {
                String[] xy = fodLocationXY.split(",");
                if ((fodSizeWH != null) && fodSizeWH.contains(",")) {
                    String[] wh = fodSizeWH.split(",");
                    // scale location and size from the default to the current resolution
                    if ((fppReolution != "") && fppReolution.contains(",") && (fppDefaultReolution != "")) {
                        Logger.d(TAG, "getScreenFpParam xy=" + fodLocationXY + " resolution=" + fppReolution);
                        // The current resolution is split on ',' and the default on 'x'. Example:
                        // x=100, y=200, width=50 and height=60, with current 1080,2400 and default
                        // 1440x3200, scale by 0.75 to x=75, y=150, width=37 (the cast truncates
                        // 37.5) and height=45.
                        String[] currentResolutions = fppReolution.split(",");
                        String[] defaultReolutions = fppDefaultReolution.split("x");
                        xy[0] = String.valueOf((int) (Integer.parseInt(xy[0]) * (Float.parseFloat(currentResolutions[0])
                            / Float.parseFloat(defaultReolutions[0]))));
                        xy[1] = String.valueOf((int) (Integer.parseInt(xy[1]) * (Float.parseFloat(currentResolutions[1])
                            / Float.parseFloat(defaultReolutions[1]))));
                        Logger.d(TAG, "convert getScreenFpParam xy=" + Arrays.toString(xy) + " resolution=" + fppReolution);

                        Logger.d(TAG, "getScreenFpParam wh=" + fodSizeWH + " resolution=" + fppReolution);
                        wh[0] = String.valueOf((int) (Integer.parseInt(wh[0]) * (Float.parseFloat(currentResolutions[0])
                            / Float.parseFloat(defaultReolutions[0]))));
                        wh[1] = String.valueOf((int) (Integer.parseInt(wh[1]) * (Float.parseFloat(currentResolutions[1])
                            / Float.parseFloat(defaultReolutions[1]))));
                        Logger.d(TAG, "convert getScreenFpParam wh=" + Arrays.toString(wh) + " resolution=" + fppReolution);
                    } else {
                        Logger.d(TAG, "getScreenFpParam xy=" + Arrays.toString(xy) + " resolution=" + fppReolution);
                        Logger.d(TAG, "getScreenFpParam wh=" + Arrays.toString(wh) + " resolution=" + fppReolution);
                    }
                    // With the example above this gives {75, 112, 150, 195}. A non-numeric part of
                    // any property throws NumberFormatException out of this method.
                    location[0] = Integer.parseInt(xy[0]);
                    location[2] = Integer.parseInt(xy[1]);
                    location[1] = location[0] + Integer.parseInt(wh[0]);
                    location[3] = location[2] + Integer.parseInt(wh[1]);
                    Logger.d(TAG, "getScreenFpParam sfpParam[0]:" + location[0] + " sfpParam[1]:" + location[1] + " sfpParam[2]:" + location[2] + " sfpParam[3]:" + location[3]);
                    sfpParam = location;
                }
            }
        }
        return sfpParam;
    }

    @Override
    public void cancel() {
    }

    /**
     * Decodes userID with the platform default charset and compares it with the decimal text of
     * each finger ID, so the bytes of "3" match ID 3. A null ID list gives false.
     */
    @Override
    public boolean isIDValid(byte[] userID) {
        Logger.d(TAG, "isIDValid called");
        boolean ret = false;
        String tmp1 = new String(userID);
        int[] tmp = m6CallMatch.getFingerIDList();
        if (tmp != null) {
            for (int i = 0; i < tmp.length; i++) {
                String tmp2 = tmp[i] + "";
                if (tmp1.equals(tmp2)) {
                    Logger.d(TAG, "userID found: " + tmp1 + " = " + tmp[i]);
                    ret = true;
                    break;
                } else {
                    Logger.d(TAG, "userID not match: " + tmp1 + " != " + tmp[i]);
                }
            }
        }
        if (!ret) {
            Logger.d(TAG, "No matched UserID");
        }
        return ret;
    }

    /**
     * Blocks the calling thread until unlock sets mUnlocked, then clears the flag so the next lock
     * waits again; the loop re-checks the flag after every wakeup. An interrupt ends the wait
     * early, still clears the flag, and leaves mResult as it was.
     */
    public void lock() {
        Logger.d(TAG, "lock lockObject:" + lockObject);
        synchronized (lockObject) {
            try {
                while (!mUnlocked) {
                    lockObject.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mUnlocked = false;
        }
    }

    /**
     * Big-endian: 0x01020304 becomes {1, 2, 3, 4}, and 258 becomes {0, 0, 1, 2}.
     */
    private byte[] int2Bytes(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) ((value >> 24) & 0xFF);
        src[1] = (byte) ((value >> 16) & 0xFF);
        src[2] = (byte) ((value >> 8) & 0xFF);
        src[3] = (byte) (value & 0xFF);
        return src;
    }

    @Override
    public RESULT manage(String jsonUIParameters, IMatcherResultHandler matcherResultHandler) {
        Logger.e(TAG, "Setting called!");
        return IMatcher.RESULT.ERRORAUTH;
    }

    /**
     * Shows the UI with isTransaction false and blocks until it reports, then builds the JsonUIOut
     * from the shared static result.
     */
    @Override
    public IMatcher.RESULT register(String jsonUIParameters, IMatcherResultHandler matcherResultHandler) {
        Logger.d(TAG, "This is a new version!");
        Logger.d(TAG, "Register UIParameters: " + jsonUIParameters);
        this.showUI(jsonUIParameters, false);
        // Each finger ID takes 4 bytes, so two IDs give an 8-byte array.
        userIDs = new byte[m6CallMatch.getFingerIDList().length * Integer.BYTES];
        for (int i = 0; i < m6CallMatch.getFingerIDList().length; i++) {
            Logger.d(TAG + " userIDs: ", m6CallMatch.getFingerIDList()[i] + " " + i);
            System.arraycopy(int2Bytes(m6CallMatch.getFingerIDList()[i]), 0, userIDs, i * Integer.BYTES,
                    Integer.BYTES);
        }
        Logger.d(TAG + " userIDs byte: ", Arrays.toString(userIDs));

        JsonUIOut result = null;

        result = new JsonUIOut();
        // Only SUCCESS carries the UVT and user ID. CANCEL still reports state true, and every
        // other result, including MISMATCH, reports false.
        if (mResult == RESULT.SUCCESS) {
            result.setUVT(uvt);
            result.setUserID(userId);
            result.setState(true);
        } else if (mResult == RESULT.CANCEL) {
            result.setState(true);
        } else {
            result.setState(false);
        }

        String jsonResult = result.serialize();
        Logger.d(TAG, "jsonResult serialized");

        // If the handler throws TooManyAttemptsException, the method returns ERRORAUTH instead of
        // mResult.
        try {
            matcherResultHandler.onFinalize(jsonResult);
        } catch (TooManyAttemptsException e) {
            e.printStackTrace();
            return IMatcher.RESULT.ERRORAUTH;
        }
        return mResult;
    }

    /**
     * Without enrolled fingerprints, it returns ERRORAUTH at once, with no UI and no call to the
     * handler.
     */
    @Override
    public IMatcher.RESULT authenticate(String jsonUIParameters, IMatcherResultHandler matcherResultHandler) {
        if (m6CallMatch.hasEnrolledFingerprints()) {
            JsonUIOut result = null;
            Logger.d(TAG, "Authenticate UIParameters: " + jsonUIParameters);
            this.showUI(jsonUIParameters, true);

            result = new JsonUIOut();
            // Unlike register, MISMATCH also gives state true here, and the user ID is never set.
            if (mResult == RESULT.SUCCESS) {
                result.setUVT(uvt);
                result.setState(true);
            }  else if ((mResult == RESULT.CANCEL) || (mResult == RESULT.MISMATCH)) {
                result.setState(true);
            } else {
                result.setState(false);
            }
            String jsonResult = result.serialize();
            try {
                matcherResultHandler.onFinalize(jsonResult);
            } catch (TooManyAttemptsException e) {
                e.printStackTrace();
                return IMatcher.RESULT.ERRORAUTH;
            }
            return mResult;
        } else {
            Logger.d(TAG, "No Enrolled Fingerprints");
            return IMatcher.RESULT.ERRORAUTH;
        }
    }

    /**
     * Sets the flag and wakes one thread waiting in lock; CallbackHandler calls it on the main
     * thread.
     */
    public synchronized void unlock() {
        Logger.d(TAG, "unlock lockObject:" + lockObject);
        synchronized (lockObject) {
            mUnlocked = true;
            lockObject.notify();
        }
    }

    /**
     * Must be called off the main thread: the CallbackHandler is bound to the main looper, so a
     * main-thread caller blocked in lock would stop handleMessage from ever running.
     */
    public IMatcher.RESULT showUI(String UIParameters, boolean isTransaction) {
        Logger.d(TAG, "showUI class1");
        Logger.d("context", "application showUI:" + mContext.toString());
        // Clears the UVT before the new run, leaving only the value the callback delivers.
        ECCMatcher.uvt = null;
        Intent intent = new Intent(mContext, FPTActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("isTransaction", isTransaction);
        intent.putExtra("UIParameters", UIParameters);

        // The AAID is derived the same way as in ECCAuthenticatorDescriptor, keeping the part
        // before the first ':'.
        String AAIDValue = "";
        AAIDValue = SystemPropertiesUtil.getStringProperty("persist.vendor.sys.pay.fido", "");
        String splitStr = "";
        splitStr = SystemPropertiesUtil.getStringProperty("persist.vendor.sys.pay.fido.cert", "");
        if(splitStr != null)
            AAIDValue = AAIDValue.split(":")[0];

        intent.putExtra("AAID", AAIDValue); //intent指定aaid值
        int[] sfpParam = getScreenFpParam();
        if (sfpParam != null) {
            intent.putExtra("request_location", sfpParam);
        }
        // Each call makes a new handler and Messenger tied to this matcher.
        CallbackHandler mHandler = new CallbackHandler(Looper.getMainLooper());
        mHandler.setMatcher(this);

        final Messenger messenger = new Messenger(mHandler);
        intent.putExtra("callback", messenger); //intent指定callback接口，获取录入或识别结果

        mContext.startActivity(intent);

        Logger.d(TAG, "showUI prepare lock, aaidProp:" + AAIDValue);

        // wait until the callback handler reports a result
        this.lock();
        Logger.d(TAG, "showUI prepare going");
        // Returns the result stored by handleMessage; register and authenticate also read the
        // static fields directly.
        return mResult;
    }
}
