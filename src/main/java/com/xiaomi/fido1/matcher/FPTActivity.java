/*
 * Runs a fingerprint check screen for an authenticator matcher. onCreate reads the challenge,
 * AAID, UI parameters, an optional sensor rectangle and a reply Messenger from the launching
 * Intent. It then either asks the user to enroll a finger in system Settings, or shows the verify
 * prompt and starts listening through M6CallMatch. Framework callbacks from the listener drive the
 * update*UI methods, which show a hint and, after a 500 ms pause on a worker thread, report an
 * outcome. Cancel buttons, back, pause, a 120 s handler timeout and a 50 s Settings timer can also
 * end the session. Every end path goes through claimResult, so triggerCallback sends one result
 * message to the Messenger and finishes the activity.
 */
package com.xiaomi.fido1.matcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garletra.asm.R;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcher;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcher.RESULT;
import com.dorrotro.android.fido.asm.sdk.matcher.JsonUIIn;
import com.dorrotro.android.utils.Logger;

import biometric.BiometricFingerprintImpl;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Holds session state shared by the UI thread, the 500 ms worker threads and the delayed handler
 * task. It expects extras for AAID, UIParameters and callback, and optionally request_location.
 */
public class FPTActivity extends Activity {
    private static final String TAG = "FPTActivity";
    /**
     * Base64 user-verification token, set only on a successful match; for every other outcome it
     * stays null and triggerCallback sends null.
     */
    private String mUVT;
    /**
     * Base64 of the matched finger id in decimal text; null unless a match succeeded.
     */
    private String mUserID;
    public M6CallMatch m6CallMatch;
    public ImageView finger_dialog_image;
    public TextView finger_dialog_hint;
    public LinearLayout manage_ok_btn_box;
    public JsonUIIn uiParams;
    public String AAID = null;
    public byte[] finalChallenge;
    public byte[] aaid_bytes;
    /**
     * Sensor rectangle in pixels, ordered left, right, top, bottom. When it is non-null and
     * non-empty the screen-sensor layout is used instead of the dialog, and it must then have at
     * least four entries.
     */
    public int[] location;
    public String title;
    /**
     * Volatile because the 50 s Settings timer thread reads it. It is true only between pressing
     * the Settings button and the next resume or cancel, so onPause does not cancel while Settings
     * is in front.
     */
    public volatile boolean isManageStart;
    public boolean isTransaction;
    public boolean isVeriryResultReturned;
    /**
     * Number of failed touches that ends the session; onCreate limits positive inputs to 1..5.
     */
    public int max_mismatch_times;
    private Messenger msger;
    /**
     * Failed touches in this session; reset in onCreate and incremented by onAuthenticationFailed.
     */
    private int counter = 0;
    private Handler mHandler = new Handler();
    /**
     * Pending 120 s timeout task posted by startIdentify, kept so a restart or onPause can remove
     * it.
     */
    private Runnable mCancelRunnable = null;
    /**
     * Atomically marks the result as delivered: the first caller gets true and must send the
     * outcome, and every later caller gets false. Being synchronized makes this hold across the UI
     * thread, the delay threads and the handler task, so only one result message is sent.
     */
    private synchronized boolean claimResult() {
        if (isVeriryResultReturned) return false;
        isVeriryResultReturned = true;
        return true;
    }
    /**
     * Converts dp to pixels using the display density, truncating the result; at density 3.0, 20
     * dp gives 60 px.
     */
    private int dp2px(float dpValue) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }


    /**
     * Returns the framework biometric id; startIdentify treats 0 as no usable id.
     */
    private int getFingerId(Fingerprint fp) {
        return fp.getBiometricId();
    }

    /**
     * Returns a fixed 20 dp (60 px at density 3.0) as the status bar height used by
     * updateScreenFingerView. The system status_bar_height dimension is only looked up and logged.
     */
    private int getStatusBar() {
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int halfWidth = screenWidth / 2;
        int halfHeight = screenHeight / 2;
        int statusBarHeight2 = dp2px(20);
        int statusBarHeight1 = 0;
        int resourceId =
            getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight1 =
                getResources().getDimensionPixelSize(resourceId);
            Logger.d(TAG, "statusBarHeight1:" + statusBarHeight1);
        }
        return statusBarHeight2;
    }

    /**
     * Measures the view with unbounded specs so its natural height is known even before layout has
     * run. This calls measure on the view itself.
     */
    private int getViewHeight(View view) {
        int w = View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        return view.getMeasuredHeight();
    }

    private int getViewWidth(View view) {
        int w = View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        return view.getMeasuredWidth();
    }

    /**
     * Shows the generic error state. After 500 ms on a worker thread it reports ERRORAUTH if no
     * other outcome has been claimed, and the delay keeps the hint visible before triggerCallback
     * finishes the activity.
     */
    private void updateErrorUI() {
        finger_dialog_image.setImageResource(R.drawable.finger_wrong);
        finger_dialog_hint.setText(R.string.unknown_error);

        // Screen-sensor mode shows hints in black, while the dialog uses red.
        if(null != location && location.length != 0) {
            finger_dialog_hint.setTextColor(Color.parseColor("#ff000000"));
        } else {
            finger_dialog_hint.setTextColor(Color.RED);
        }
        updateScreenFingerView();
        //delay 500ms for display UI hint
        Thread dialogThread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (claimResult()) {
                    isVeriryResultReturned = true;
                    Logger.i(TAG, "Unknown Error!");
                    triggerCallback(RESULT.ERRORAUTH);
                } else {
                    Logger.i(TAG, "UNUSED!!!Unknown Error!");
                }
            }
        };
        dialogThread.start();
    }


    /**
     * With bssuetimes false it only shows the mismatch hint and leaves the sensor listening. With
     * true it shows the too-many-attempts hint, then after 500 ms stops listening and reports
     * MISMATCH when msg_id is 7 (framework lockout). Otherwise it reports TOOMANYATTEMPTS, which
     * is the local counter limit path that passes 0.
     */
    private void updateMismatchUI(boolean bssuetimes, int msg_id) {
        finger_dialog_image.setImageResource(R.drawable.finger_wrong);

        if(null != location && location.length != 0) {
            finger_dialog_hint.setTextColor(Color.parseColor("#ff000000"));
        } else {
            finger_dialog_hint.setTextColor(Color.RED);
        }
        if (bssuetimes) {
            finger_dialog_hint.setText(R.string.toomanyattempts);
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake); //Loading the Animation
            finger_dialog_hint.startAnimation(shake);
            updateScreenFingerView();
            //delay 500ms for display UI hint
            Thread dialogThread = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (claimResult()) {
                        isVeriryResultReturned = true;
                        Logger.i(TAG, "Mismatch " + max_mismatch_times + " times! UI closed.");
                        m6CallMatch.stopListening();
                        triggerCallback(msg_id==7?RESULT.MISMATCH:RESULT.TOOMANYATTEMPTS);
                    } else {
                        Logger.i(TAG, "UNUSED!!!Mismatch " + max_mismatch_times + " times! UI closed.");
                    }
                }
            };
            dialogThread.start();
        } else {
            finger_dialog_hint.setText(R.string.fingerprint_mismatched);
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            finger_dialog_hint.startAnimation(shake);
            updateScreenFingerView();
        }
    }

    /**
     * In screen-sensor mode this switches to the screen layout and places it above the sensor; in
     * dialog mode it does nothing. It also repoints finger_dialog_hint at the screen hint view, so
     * text set after the first call goes there.
     */
    private void updateScreenFingerView() {
        if(null != location && location.length > 0) {
            findViewById(R.id.ll_finger_view).setVisibility(View.GONE);
            findViewById(R.id.ll_screen_view).setVisibility(View.VISIBLE);
            finger_dialog_hint = (TextView)findViewById(R.id.fpt_dialog_hint_text_screen);

            int scfpt_left = location[0];
            int scfpt_right = location[1];
            int scfpt_top = location[2];
            int scfpt_bottom = location[3];

            int scfpt_centerX = (scfpt_right - scfpt_left) / 2;
            int scfpt_height = (scfpt_bottom - scfpt_top);
            int halfHeight = (scfpt_bottom - scfpt_top) / 2;


            View vFptIcon = findViewById(R.id.v_fpt_icon);
            ViewGroup.LayoutParams iLayoutParams = vFptIcon.getLayoutParams();
            // The icon area is the sensor height plus 30 dp, so a 200 px tall sensor at density
            // 3.0 gives 290 px.
            iLayoutParams.height = (scfpt_height + dp2px(30));
            vFptIcon.setLayoutParams(iLayoutParams);
            int statusBarHeight1 = getStatusBar();
            int cancelHeight = (getViewHeight(findViewById(R.id.ll_screen_cancel_view)));
            int hintHeight = (getViewHeight(findViewById(R.id.ll_screen_finger_view)));
            View llScreenView = findViewById(R.id.ll_screen_view);
            Logger.d(TAG, "cancelHeight:" + cancelHeight+" hintHeight:"+hintHeight+" scfptTop:" + scfpt_top+" statusBar:"+statusBarHeight1);



            // Top margin that puts the hint and cancel rows just above the sensor. With top 1500,
            // hint 120 and cancel 80 px at density 3.0: 1500 - 120 - 80 - 60 - 45 = 1195 px. A
            // sensor near the top of the screen can make this negative.
            int margin = scfpt_top - hintHeight - cancelHeight - statusBarHeight1- dp2px(15);
            ViewGroup.LayoutParams layoutParamsView1 = llScreenView.getLayoutParams();
            final ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(layoutParamsView1);
            marginParams.setMargins(0,margin,0,0);
            // The parent receives LinearLayout params that carry only the computed top margin.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
            llScreenView.setLayoutParams(layoutParams);

        }
    }
    /**
     * Shows the matched state (green in dialog mode). After 500 ms it reports SUCCESS with the
     * mUVT and mUserID that startIdentify set just before.
     */
    private void updateSuccessUI() {
        finger_dialog_image.setImageResource(R.drawable.finger_right);
        finger_dialog_hint.setText(R.string.fingerprint_matched);
        if(null != location && location.length != 0) {
            finger_dialog_hint.setTextColor(Color.parseColor("#ff000000"));
        } else {
            finger_dialog_hint.setTextColor(Color.rgb(23, 209, 38));
        }
        //delay 500ms for display UI hint
        Thread dialogThread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (claimResult()) {
                    isVeriryResultReturned = true;
                    Logger.i(TAG, "MATCHED!");
                    triggerCallback(RESULT.SUCCESS);
                } else {
                    Logger.i(TAG, "UNUSED!!!MATCHED!");
                }
            }
        };
        dialogThread.start();
    }
    /**
     * Shows the timeout hint, then after 500 ms reports TIMEOUT unless another outcome was claimed
     * first.
     */
    private void updateTimeOutUI() {
        finger_dialog_image.setImageResource(R.drawable.finger_wrong);
        if(null != location && location.length != 0) {
            finger_dialog_hint.setTextColor(Color.parseColor("#ff000000"));
        } else {
            finger_dialog_hint.setTextColor(Color.RED);
        }
        finger_dialog_hint.setText(R.string.timeout);
        updateScreenFingerView();
        //delay 500ms for display UI hint
        Thread dialogThread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (claimResult()) {
                    isVeriryResultReturned = true;
                    Logger.i(TAG, "TIMEOUT!");
                    triggerCallback(RESULT.TIMEOUT);
                } else {
                    Logger.i(TAG, "UNUSED!!!TIMEOUT!");
                }
            }
        };
        dialogThread.start();
    }

    /**
     * super.onBackPressed runs first, and by default it finishes the activity. The result is still
     * claimed, the sensor stopped and CANCEL sent, and because the activity is finishing, onPause
     * skips its own cancel.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (claimResult()) {
            m6CallMatch.stopListening();
            Logger.d(TAG, "Back pressed");
            isVeriryResultReturned = true;
            triggerCallback(RESULT.CANCEL);
        } else {
            Logger.i(TAG, "UNUSED!!!Back clicked!");
        }
    }

    /**
     * Click handler for layout views matched by id. Either cancel button stops listening and
     * reports CANCEL, and the manage OK button opens fingerprint enrollment.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fpt_dialog_bottom_cancel || id == R.id.iv_screen_cancel) {
            // Cleared first so a running Settings timer cannot also report.
            isManageStart = false;
            if (claimResult()) {
                isVeriryResultReturned = true;
                Logger.i(TAG, "CANCEL CLICKED");
                m6CallMatch.stopListening();//cancel fpt on last time
                triggerCallback(RESULT.CANCEL);
            } else {
                Logger.i(TAG, "UNUSED!!!Cancel clicked!");
            }
        } else if (id == R.id.fpt_dialog_bottom_ok_manage) {
            Logger.i(TAG, "OK to redirect to Settings.");
            // Set before startActivity so the onPause caused by Settings coming to the front does
            // not cancel the session.
            isManageStart = true;
            Thread dialogThread = new Thread() {
                public void run() {
                    try {
                        Logger.d(TAG, "StartManager start timer!");
                        // If the user has not returned within 50 s, the session ends as TIMEOUT.
                        // onResume clears isManageStart, which turns this into a no-op.
                        Thread.sleep(50000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isManageStart && claimResult()) {
                        isVeriryResultReturned = true;
                        isManageStart = false;
                        Logger.i(TAG, "StartManager timeout!");
                        triggerCallback(RESULT.TIMEOUT);
                    } else {
                        Logger.i(TAG, "UNUSED!!!StartManager timeout!");
                    }
                }
            };
            dialogThread.start();
            Logger.d(TAG, "Go to FingerprintSetting");
            // Opens the system enrollment screen in a new task; onResume re-checks enrollment when
            // the user comes back.
            Intent intent = new Intent("android.settings.FINGERPRINT_SETUP");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m6CallMatch = new M6CallMatch();
        isManageStart = false;
        isVeriryResultReturned = false;
        counter = 0;
        mUVT = null;
        mUserID = null;

        Intent launchIntent = getIntent();
        // Without an Intent or extras the activity stays open with no layout and no callback.
        if (launchIntent == null) return;

        Bundle extras = launchIntent.getExtras();
        if (extras == null)
            return;

        isTransaction = extras.getBoolean("isTransaction", false);
        AAID = extras.getString("AAID");
        // Messenger that receives the single result message; if it is absent, triggerCallback only
        // logs and finishes.
        msger = launchIntent.getParcelableExtra("callback");
        Logger.d(TAG, "msger is " + msger);
        setContentView(R.layout.fpt_dialog);

        // A request_location extra selects the screen-sensor layout.
        if(null != launchIntent.getIntArrayExtra("request_location")) {/*ShowCustomerFingerprintUI*/
            location = launchIntent.getIntArrayExtra("request_location");
            findViewById(R.id.ll_finger_view).setVisibility(View.GONE);
            findViewById(R.id.ll_screen_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_finger_view).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_screen_view).setVisibility(View.GONE);
        }


        finger_dialog_image = (ImageView)findViewById(R.id.finger_imageview);
        finger_dialog_hint = (TextView)findViewById(R.id.fpt_dialog_hint_text);
        manage_ok_btn_box = (LinearLayout)findViewById(R.id.manage_ok_button_box);
        uiParams = JsonUIIn.deserialize(extras.getString("UIParameters", null));
        // The AAID extra must be present, because getBytes on a null AAID throws here.
        aaid_bytes = AAID.getBytes();
        // The challenge arrives as URL-safe Base64, and the decoded bytes are what startListening
        // receives.
        finalChallenge = Base64.decode(uiParams.getFinalChallenge(),
            Base64.URL_SAFE);
        title = uiParams.getTitle();
        max_mismatch_times = uiParams.getMaxMismatchTimes();

        // Only 0 and values above 5 become 5: 0 becomes 5, 8 becomes 5, and 3 stays 3. A negative
        // value is kept, so the first failed touch then ends the session.
        if (max_mismatch_times == 0 || max_mismatch_times > 5) {
            max_mismatch_times = 5;
        }
        Logger.d(TAG, "title: " + title);
        Logger.d(TAG, "max_mismatch_times: " + max_mismatch_times);

        // With no enrolled finger, the Settings prompt is shown instead of listening.
        if (!m6CallMatch.hasEnrolledFingerprints()) {
            Logger.d(TAG, "No Enrolled Fingerprints");
            setManageUI();
        } else {
            setVerifyUI();
            startIdentify();
        }
    }

    /**
     * Leaving the screen for anything other than Settings, while not finishing, ends the session
     * as CANCEL. The timeout task is removed in every case, and only startIdentify posts a new
     * one.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.i(TAG, "onPause called");
        if (!isManageStart && !isFinishing()) {
            if (claimResult()) {
                m6CallMatch.stopListening();//cancel fpt on last time
                isVeriryResultReturned = true;
                Logger.d(TAG, "not finishing");
                triggerCallback(IMatcher.RESULT.CANCEL);
            } else {
                Logger.i(TAG, "UNUSED!!!Not Finishing!");
            }
        }

        if (mCancelRunnable != null) {
            mHandler.removeCallbacks(mCancelRunnable);
            mCancelRunnable = null;
        }
    }

    /**
     * Acts only when returning from Settings. If there is still no finger the session ends as
     * CANCEL; otherwise verification starts with a fresh listener and timeout.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume()");
        if (isManageStart == true) {
            isManageStart = false;
            if (!m6CallMatch.hasEnrolledFingerprints()) {
                Logger.d(TAG, "Still No Enrolled Fingerprints");
                if (claimResult()) {
                    isVeriryResultReturned = true;
                    triggerCallback(IMatcher.RESULT.CANCEL);
                }
            } else {
                setVerifyUI();
                startIdentify();
            }
        }
    }

    /**
     * Forces the dialog layout even in screen-sensor mode and shows the OK box that leads to
     * Settings.
     */
    public void setManageUI() {
        Logger.d(TAG, "setManageUI called");
        findViewById(R.id.ll_finger_view).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_screen_view).setVisibility(View.GONE);
        manage_ok_btn_box.setVisibility(View.VISIBLE);
        finger_dialog_image.setImageResource(R.drawable.finger_wrong);
        finger_dialog_hint.setTextColor(Color.RED);
        finger_dialog_hint.setText(R.string.manage_hint);
    }

    /**
     * Screen-sensor mode shows only decoded transaction text and positions the layout. Dialog mode
     * resets the prompt and shows transaction content by its display type, or the title when there
     * is no transaction content.
     */
    public void setVerifyUI() {
        if(null != location && location.length > 0) {
            byte titletoTransContentlogByteDecode[] = null;
            String titletoTransContentlogByteToString = null;
            if (uiParams.getTransContent() != null) {
                TextView scfpt_dialog_transaction_content_text = (TextView)findViewById(R.id.transaction_content_text_screen);
                // In this mode the content is always treated as UTF-8 text, whatever its display
                // type.
                titletoTransContentlogByteDecode =
                    Base64.decode(uiParams.getTransContent(),
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                try {
                    titletoTransContentlogByteToString =
                        new String(titletoTransContentlogByteDecode, "UTF-8");
                    scfpt_dialog_transaction_content_text.
                        setText(titletoTransContentlogByteToString);
                    scfpt_dialog_transaction_content_text.setVisibility(View.VISIBLE);
                } catch (UnsupportedEncodingException e) {
                    Logger.e(TAG, e);
                }
            }
            updateScreenFingerView();
        } else {

            TextView dialog_title = (TextView)findViewById(R.id.fpt_dialog_title);
            manage_ok_btn_box.setVisibility(View.GONE);
            finger_dialog_image.setImageResource(R.drawable.finger);
            finger_dialog_hint.setTextColor(Color.parseColor("#666666"));
            finger_dialog_hint.setText(R.string.touch_finger_hint);

            if (uiParams.getTransContent() != null) {

                ImageView transaction_content_image = (ImageView)findViewById(R.id.transaction_content_image);
                TextView transaction_content_text = (TextView)findViewById(R.id.transaction_content_text);
                dialog_title.setVisibility(View.VISIBLE);
                String tcDisplayType = uiParams.getTCDisplay_type();
                byte titletoTransContentlogByteDecode[] = Base64.decode(uiParams.getTransContent(), Base64.URL_SAFE |
                    Base64.NO_PADDING | Base64.NO_WRAP);
                String titletoTransContentlogByteToString;

                // image/png content is decoded to a bitmap and text/plain to UTF-8 text. An empty
                // payload or any other type only logs.
                if (tcDisplayType != null && titletoTransContentlogByteDecode.length != 0 && tcDisplayType.equals("image/png")) {
                    transaction_content_image
                        .setImageBitmap(BitmapFactory.decodeByteArray(titletoTransContentlogByteDecode, 0, titletoTransContentlogByteDecode.length));
                    transaction_content_image.setVisibility(View.VISIBLE);
                    transaction_content_text.setVisibility(View.GONE);
                } else if (tcDisplayType != null && titletoTransContentlogByteDecode.length != 0 && tcDisplayType.equals("text/plain")) {
                    try {
                        titletoTransContentlogByteToString = new String(titletoTransContentlogByteDecode, "UTF-8");
                        transaction_content_text.setText(titletoTransContentlogByteToString);
                        transaction_content_image.setVisibility(View.GONE);
                        transaction_content_text.setVisibility(View.VISIBLE);
                    } catch (UnsupportedEncodingException e) {
                        Logger.e(TAG, e);
                    }
                } else {
                    Logger.e(TAG, "Nothing to display");
                }
            } else {
                String titleStr = this.title;
                byte titletoTransContentlogByteDecode[] = null;
                String titletoTransContentlogByteToString;

                if (titleStr != null && titleStr.length() > 0) {
                    try {
                        // The title is URL-safe Base64 of UTF-8 text, and it becomes visible only
                        // if it decodes to a non-empty string.
                        titletoTransContentlogByteDecode =
                            Base64.decode(this.title,
                                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                        titletoTransContentlogByteToString = new String(titletoTransContentlogByteDecode, "UTF-8");
                        dialog_title.setText(titletoTransContentlogByteToString);
                        if (titletoTransContentlogByteToString.length() > 0) {
                            dialog_title.setVisibility(View.VISIBLE);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Logger.e(TAG, "UnsupportedEncodingException: " + e);
                    }
                }
            }
        }
    }

    /**
     * Starts the sensor with the challenge and a callback that maps framework events to the update
     * methods. It then arms a 120 s task that cancels the session if nothing has been claimed.
     * Events after a claim only redraw, because claimResult in the delayed threads blocks a second
     * report.
     */
    public void startIdentify() {
        BiometricFingerprintImpl.CallbackAdapter callback = new BiometricFingerprintImpl.CallbackAdapter() {

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (result != null) {
                    try {
                        // getFingerprint is reached by reflection. On any reflection failure only
                        // a stack trace is printed and no outcome is claimed, which leaves the 120
                        // s timeout to end the session.
                        Method method =
                            FingerprintManager.AuthenticationResult.class.getMethod("getFingerprint");
                        Fingerprint fp = (Fingerprint) method.invoke(result);

                        int fingerID = getFingerId(fp);
                        // An id of 0 is taken as no usable finger and reported as an error.
                        if(fingerID != 0) {
                            Logger.d(TAG, "onAutenticationSuccessed, V4");
                            // The token is Base64 of the text "1", and the user id is Base64 of
                            // the decimal id text, so finger id 12345 is encoded from the bytes of
                            // "12345".
                            mUVT = Base64.encodeToString(String.valueOf(1).getBytes(), Base64.URL_SAFE|Base64.NO_PADDING);
                            mUserID = Base64.encodeToString(String.valueOf(fingerID).getBytes(), Base64.URL_SAFE|Base64.NO_PADDING);
                            updateSuccessUI();
                        } else {
                            Logger.e(TAG, "FingerprintId is not available! V4");
                            updateErrorUI();
                        }
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.e(TAG, "Fingerprint auth result is not available! V4");
                    updateErrorUI();
                }
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                Logger.d(TAG, "onAuthenticationError errorCode:" + errMsgId + " errString:" + errString);
                if (errMsgId == 3) {// FingerprintManager.FINGERPRINT_ERROR_TIMEOUT=3
                    updateTimeOutUI();
                } else if(errMsgId == 7) { // FingerprintManager.FINGERPRINT_ERROR_LOCKOUT=7
                    updateMismatchUI(true,errMsgId);
                } else if(errMsgId !=5) {
                    //FingerprintManager.FINGERPRINT_ERROR_CANCELED=5
                    updateErrorUI();
                }
            }


            @Override
            public void onAuthenticationFailed() {
                Logger.d(TAG, "onAuthenticationFailed");
                counter++;
                Logger.d(TAG, "counter: " + counter);
                // With max 3, failures 1 and 2 show the mismatch hint, and failure 3 starts the
                // end path with TOOMANYATTEMPTS. Failure 4 only redraws, since the result is
                // already claimed, and from the fifth failure on neither branch runs.
                if (counter < 5 && counter >= max_mismatch_times) {
                    updateMismatchUI(true,0);
                } else if(counter < 5) {
                    updateMismatchUI(false,0);

                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                // Help messages are only logged and do not change the UI or the outcome.
                Logger.d(TAG, "onAuthenticationHelp helpCode:" + helpMsgId + " helpString:" + helpString);
            }
        };

        m6CallMatch.startListening(finalChallenge, callback);

        // Removes any earlier timeout so that a restart from onResume leaves only one pending
        // task.
        if (mCancelRunnable != null) {
            mHandler.removeCallbacks(mCancelRunnable);
            mCancelRunnable = null;
        }

        mCancelRunnable = new Runnable() {
            public void run() {
                if (claimResult()) {
                    isVeriryResultReturned = true;
                    m6CallMatch.stopListening();
                    triggerCallback(RESULT.CANCEL);
                }
            }
        };

        //Cancel if not returned after a certain period
        mHandler.postDelayed(mCancelRunnable, 120 * 1000);
    }

    /**
     * Sends one message with what = 1 whose obj carries the RESULT ordinal, the token and the user
     * id (null unless SUCCESS). It then finishes the activity, and it runs on the caller's thread,
     * which for delayed outcomes is a worker thread.
     */
    public void triggerCallback(RESULT ret) {
        Logger.d(TAG, "triggerCallback");

        Message msg = Message.obtain();
        msg.what = 1;

        IMatcherResult result = new IMatcherResult();
        // The receiver gets the ordinal, so reordering RESULT's constants changes what sent values
        // mean.
        result.result = ret.ordinal();
        result.uvt = mUVT;
        result.userId = mUserID;
        msg.obj = result;

        try {
            if (msger != null) {
                msger.send(msg);
            } else {
                Logger.e(TAG, "msger is null");
            }
            Logger.d(TAG, "triggerCallback ok");
        } catch (RemoteException e) {
            Logger.d(TAG, "triggerCallback failed");
            e.printStackTrace();
        }
        // finish runs even when msger is null or send throws RemoteException.
        finish();
    }
}
