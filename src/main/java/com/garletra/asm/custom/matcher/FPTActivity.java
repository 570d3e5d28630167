/*
 * Runs a fingerprint dialog for a FIDO matcher. onCreate reads the caller's Messenger, the AAID
 * and the base64url UI parameters. It then either sets isManageStart, so that onResume shows the
 * verify screen and starts matching through M6CallMatch, or shows a prompt to open fingerprint
 * settings. Matcher callbacks set fingerVerifyStatus and the buttons and back key set action. The
 * no-argument triggerCallback maps that pair to an IMatcher.RESULT, sends it with the UVT and user
 * id to the Messenger, and finishes the activity. isVeriryResultReturned and synchronization keep
 * the UI thread and the delay threads from sending twice.
 */
package com.garletra.asm.custom.matcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garletra.asm.R;
import com.dorrotro.android.fido.asm.sdk.matcher.IMatcher;
import com.dorrotro.android.fido.asm.sdk.matcher.JsonUIIn;
import com.dorrotro.android.utils.Logger;

import java.io.UnsupportedEncodingException;

public class FPTActivity extends Activity {


    private static final String TAG = FPTActivity.class.getSimpleName();
	
	TextView finger_dialog_hint = null;
	ImageView finger_dialog_image = null;
	LinearLayout manage_ok_btn_box = null;
    /**
     * Wraps start, stop and the enrollment check of fingerprint matching; stopListening cancels
     * whatever the last startListening began.
     */
    M6CallMatch m6CallMatch = null;
    
    /**
     * Reply channel from the intent's "callback" extra; when it is null a result is only logged,
     * but the activity still finishes.
     */
    private Messenger msger = null;
    JsonUIIn uiParams = null;
    String title = null;

    /**
     * When true, onCreate prepares matching even without enrolled fingerprints; onResume then
     * re-checks enrollment and reports at once if there is none.
     */
    boolean isTransaction = false;

    //
    // Allowed maximum mismatch times, at most 5; 0 from the UI parameters means 5
    int max_mismatch_times = 5;
    //
    byte[] aaid_bytes = null;
    String AAID = null;
    //
    byte[] finalChallenge = null;
    
    /**
     * Failed matches seen by this activity, compared against max_mismatch_times in
     * onAuthenticationFailed.
     */
    private int counter = 0;
    
    /**
     * -1 undecided, 0 matched, 1 mismatch with a retry allowed, 2 mismatch to report, 3 timeout, 4
     * error, 5 failure reported as cancel; triggerCallback maps these to a result.
     */
    private int fingerVerifyStatus = -1;
    /**
     * -1 no user action, 0 back pressed, 1 cancel clicked; any user action turns a timeout, error
     * or mismatch into CANCEL.
     */
    private int action = -1;

    /**
     * Set while matching should start on the next onResume, or while the settings screen is open.
     * It is volatile because the 50 s timer thread reads and clears it. While it is set, onPause
     * sends no result.
     */
    volatile boolean isManageStart = false;
    /**
     * Set by the first triggerCallback, so later calls from other threads or lifecycle steps
     * return without sending a second result.
     */
    boolean isVeriryResultReturned = false;
    
    //
    private String mUVT = null;
    /**
     * Both stay null unless a match succeeds, so every other result carries a null UVT and user
     * id.
     */
    private String mUserID = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m6CallMatch = new M6CallMatch(this);
		//
		isManageStart = false;
		isVeriryResultReturned = false;
		fingerVerifyStatus = -1;
		action =-1;
		counter =0;

		mUVT = null;
		mUserID = null;
		//
		Intent intent = getIntent();
		// The launching intent must carry extras, including AAID and UIParameters, since all three
		// are dereferenced below without checks.
		isTransaction = intent.getExtras().getBoolean("isTransaction", false);
		//
		AAID = intent.getExtras().getString("AAID");
		//
		msger = (Messenger)intent.getParcelableExtra("callback");
		Logger.d(TAG,"msger is " + msger);

		setContentView(R.layout.fpt_dialog);
		//
		finger_dialog_image = (ImageView)findViewById(R.id.finger_imageview);
		finger_dialog_hint = (TextView)findViewById(R.id.fpt_dialog_hint_text);
		//
		manage_ok_btn_box = (LinearLayout)findViewById(R.id.manage_ok_button_box);
		uiParams = JsonUIIn.deserialize(intent.getExtras().getString("UIParameters",null));
		//
		aaid_bytes = AAID.getBytes();
		// The final challenge is base64url and must decode to at least 8 bytes, because
		// M6CallMatch packs its first eight into a long.
		finalChallenge = Base64.decode(uiParams.getFinalChallenge(), Base64.URL_SAFE);
		//
		title = uiParams.getTitle();
		//
		max_mismatch_times = uiParams.getMaxMismatchTimes();
		// 0 (unset) and anything above 5 become 5, while values from 1 to 5 are kept, so 3 stays 3
		// and 9 becomes 5.
		if (0 == max_mismatch_times) {
			max_mismatch_times = 5;
		} else if (max_mismatch_times > 5){
			max_mismatch_times = 5;
		}

        Logger.d(TAG,"title: " + title);
        Logger.d(TAG,"max_mismatch_times: " + max_mismatch_times);
		//
		if (isTransaction || m6CallMatch.hasEnrolledFingerprints()) {
			isManageStart = true;
		} else {
            Logger.d(TAG,"No Enrolled Fingerprints");
			setManageUI();
		}
    }
    
    // Shown when no fingerprints are enrolled: offers to open the fingerprint settings
    public void setManageUI() {
        Logger.d(TAG,"setManageUI called");
        //btn bar for Manage and OK:
        manage_ok_btn_box.setVisibility(View.VISIBLE);

        //
        finger_dialog_image.setImageResource(R.drawable.finger_wrong);
        finger_dialog_hint.setTextColor(Color.RED);
        finger_dialog_hint.setText(R.string.manage_hint);
    }

    /**
     * Switches to the matching layout and shows either the transaction content or, when there is
     * none, the decoded title.
     */
    public void setVerifyUI() {
        TextView title_hint = (TextView)findViewById(R.id.fpt_dialog_title);
        //
        manage_ok_btn_box.setVisibility(View.GONE);
        //
        finger_dialog_image.setImageResource(R.drawable.finger);
        finger_dialog_hint.setTextColor(Color.parseColor("#666666"));
        finger_dialog_hint.setText(R.string.touch_finger_hint);
        //
        if(uiParams.getTransContent() != null){
            ImageView transaction_image = (ImageView)findViewById(R.id.transaction_content_image);
            TextView transaction_text = (TextView)findViewById(R.id.transaction_content_text);
            
            title_hint.setVisibility(View.VISIBLE);
            //
            String mTCDisplayType = uiParams.getTCDisplay_type();
            // The content is base64url without padding. Only image/png and text/plain are shown;
            // other types or empty data are only logged, while the title line still becomes
            // visible.
            byte[] dataToDisplay = Base64.decode(uiParams.getTransContent(), Base64.URL_SAFE+Base64.NO_PADDING+Base64.NO_WRAP);
            //
            if(mTCDisplayType != null && dataToDisplay.length != 0 && mTCDisplayType.equals("image/png")){
                Bitmap imageBitmap = null;
                // decodeByteArray returns null for bytes it cannot decode as an image, which
                // leaves the image view empty.
                imageBitmap = BitmapFactory.decodeByteArray(dataToDisplay, 0, dataToDisplay.length);
                transaction_image.setImageBitmap(imageBitmap);
                transaction_image.setVisibility(View.VISIBLE);
                transaction_text.setVisibility(View.GONE);
            }else if(mTCDisplayType != null && dataToDisplay.length != 0 && mTCDisplayType.equals("text/plain")){
                try {
                    String text = new String(dataToDisplay, "UTF-8");
                    transaction_text.setText(text);
                    transaction_image.setVisibility(View.GONE);
                    transaction_text.setVisibility(View.VISIBLE);
                }catch (UnsupportedEncodingException e1) {
                     Logger.e(TAG, e1);
                }
                
            }else {
                Logger.e(TAG,"Nothing to display");
            }
            //
        }else if (title != null && title.length() > 0) {
            try {
                byte[] bytes = Base64.decode(title,Base64.URL_SAFE+Base64.NO_PADDING+Base64.NO_WRAP);
                String text = new String(bytes, "UTF-8");
                title_hint.setText(text);
                if (text.length() > 0 ){
                    title_hint.setVisibility(View.VISIBLE);
                }
            } catch (UnsupportedEncodingException e) {
                Logger.e(TAG, "UnsupportedEncodingException: " + e);
            }
        }
    }
    
    /**
     * Starts matching against the final challenge and updates the UI with the outcome.
     */
    public void startIdentify() {
		m6CallMatch.startListening(finalChallenge, new FingerprintManager.AuthenticationCallback() {
            //
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                Logger.d(TAG, "onAuthenticationError errorCode:" + errMsgId + " errString:" + errString);
                // Timeout ends with TIMEOUT, lockout takes the fail branch of updateMismatchUI,
                // cancel is ignored, and any other error ends with ERRORAUTH.
                if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {//timeout errMsgId:3
                    updateTimeOutUI();
                }else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT ){ // = 7
                    // After a plain mismatch (status 1), lockout reports MISMATCH; with no earlier
                    // mismatch, status becomes 5 and the delay thread only stops listening.
                    updateMismatchUI(true,7);
                } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED  ) { // = 5
                    // No action at this moment
                } else {
                    updateErrorUI();
                }
            }
            //
            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                Logger.d(TAG, "onAuthenticationHelp helpCode:" + helpMsgId + " helpString:" + helpString);
            }
            //
            @Override
            public void onAuthenticationFailed() {
                Logger.d(TAG, "onAuthenticationFailed");
                // With max_mismatch_times 3, failures 1 and 2 show the retry hint (status 1).
                // Failure 3 takes the fail path, where status 1 becomes 2 and MISMATCH is sent.
                // From the fifth failure on, nothing is done here whatever the limit.
                counter++;
                Logger.d(TAG, "counter: " + counter);
                if (counter < 5) {
                    if (counter >= max_mismatch_times) {
                        updateMismatchUI(true,0);
                    } else {
                        updateMismatchUI(false,0);
                    }
                }
            }
            //
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // A missing fingerprint or a biometric id of 0 counts as an error. The UVT is the
                // base64url of the text "1", and the user id is the base64url of the id in
                // decimal, so id 12345 encodes the bytes of "12345".
                if (result != null && result.getFingerprint() != null && result.getFingerprint().getBiometricId() != 0) {
                    Logger.d(TAG, "onAutenticationSuccessed");
                    mUVT = Base64.encodeToString(String.valueOf(1).getBytes(), Base64.URL_SAFE + Base64.NO_PADDING);
                    mUserID = Base64.encodeToString(String.valueOf(result.getFingerprint().getBiometricId()).getBytes(), Base64.URL_SAFE + Base64.NO_PADDING);
                    updateSuccessUI();
                } else {
                    Logger.e(TAG, "FingerprintId is not available!");
					//update unknown error UI
					updateErrorUI();
                }
            }
        });
    }

    /**
     * Status 0 maps to SUCCESS unless back is pressed within the 500 ms delay before the result is
     * sent.
     */
    private void updateSuccessUI() {
        fingerVerifyStatus =0;
		finger_dialog_image.setImageResource(R.drawable.finger_right);
		finger_dialog_hint.setTextColor(Color.rgb(23,209,38));
		finger_dialog_hint.setText(R.string.fingerprint_matched);
		//
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                Logger.i(TAG, "MATCHED!");
                //
                triggerCallback();
            }
        }.start();
    }

    /**
     * fail false only sets status 1 and leaves matching running so the user can try again; fail
     * true ends the attempt.
     */
    private void updateMismatchUI(boolean fail, int errMsgId) {
		finger_dialog_image.setImageResource(R.drawable.finger_wrong);
		finger_dialog_hint.setTextColor(Color.RED);
        if (fail) {
            //A preceding mismatch (status 1) becomes a reported mismatch, anything else a cancel
            if (fingerVerifyStatus == 1) {
                fingerVerifyStatus = 2;
            } else {
                fingerVerifyStatus = 5;
            }
			//
			finger_dialog_hint.setText(R.string.toomanyattempts);
			//
			Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
			finger_dialog_hint.startAnimation(shakeAnim);
			//
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    Logger.i(TAG, "Mismatch " + max_mismatch_times + " times! UI closed.");
					//
					//fail case need stopListening()
					m6CallMatch.stopListening();
					//Only fingerVerifyStatus == 2, begin to fail callback
                    if (fingerVerifyStatus == 2) {
						triggerCallback();
					}
                }
            }.start();
        } else { /* !fail */
            fingerVerifyStatus = 1;
            finger_dialog_hint.setText(R.string.fingerprint_mismatched);
            //
			Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
			finger_dialog_hint.startAnimation(shakeAnim);
        }
    }
    
    /**
     * Status 3 maps to TIMEOUT only if the user has not pressed back or cancel before the delayed
     * send.
     */
    private void updateTimeOutUI() {
        fingerVerifyStatus =3;
		//
		finger_dialog_image.setImageResource(R.drawable.finger_wrong);
		finger_dialog_hint.setTextColor(Color.RED);
		finger_dialog_hint.setText(R.string.timeout);
        //
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                Logger.i(TAG, "TIMEOUT!");
                //
                triggerCallback();
            }
        }.start();
    }
    
    /**
     * Status 4 maps to ERRORAUTH unless a user action came first.
     */
    private void updateErrorUI() {
		//
		fingerVerifyStatus =4;
		finger_dialog_image.setImageResource(R.drawable.finger_wrong);
		finger_dialog_hint.setTextColor(Color.RED);
		finger_dialog_hint.setText(R.string.unknown_error);
        //
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);//ms
                } catch (InterruptedException e) {
                }
                Logger.i(TAG, "Unknown Error!");

                //
                triggerCallback();
            }
        }.start();
    }
	
	public void onClick(View view) {
		int vid = view.getId();
		if (vid == R.id.fpt_dialog_bottom_cancel) //cancel button is enabled
		{
			// Cancel reports at once: with status 0 the result is still SUCCESS, otherwise it is
			// CANCEL.
			action =1;
			isManageStart = false;
			Logger.i(TAG, "CANCEL CLICKED");
            m6CallMatch.stopListening();
            triggerCallback();
		} else if (vid == R.id.fpt_dialog_bottom_ok_manage) {
			Logger.i(TAG, "OK to redirect to Settings.");
			// The flag keeps onPause from reporting while settings is in front, and lets onResume
			// re-check enrollment when the user returns.
			isManageStart = true;
			//
            //After OK or Manage button is clicked, the timer should be started.
            //After the timer is expired, the callback is triggered.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Logger.d(TAG, "StartManager start timer!");
                        // 50 000 ms = 50 s after the click, a result is sent and the activity
                        // finishes, unless the user has come back.
                        Thread.sleep(50000);//ms
                    } catch (InterruptedException e) {
                    }
                    // onResume clears isManageStart when the user comes back, so the timer then
                    // exits without reporting.
                    if (!isManageStart) return;
                    isManageStart = false;
                    Logger.i(TAG, "StartManager timeout!");
                    //
                    triggerCallback();
                }
            }.start();
			//
			//Go to Fingerprint Settings
            Logger.d(TAG,"Go to FingerprintSetting");
            Intent intent = new Intent("android.settings.FINGERPRINT_SETUP");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
		}
	}
    
     @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, so isFinishing() is true and onPause sends
        // nothing more. Action 0 makes every status map to CANCEL.
        super.onBackPressed();
        action =0;
        m6CallMatch.stopListening();
		Logger.d(TAG, "Back pressed");
        triggerCallback();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(TAG,"onPause called");
        // Leaving the dialog for anything but the settings screen, without finishing, cancels
        // matching, reports the current status and finishes.
        if(!isManageStart  && !isFinishing()){
            m6CallMatch.stopListening();
            Logger.d(TAG,"not finishing");
            triggerCallback();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume()");
        //
        // Back from the manage step: report if there are still no enrolled fingerprints,
        // otherwise show the match screen
        if(isManageStart){
            isManageStart = false;
            // The flag is cleared first on both paths, so a later onResume does not repeat this
            // step.
            if(!m6CallMatch.hasEnrolledFingerprints()){
                Logger.d(TAG,"Still No Enrolled Fingerprints");
                triggerCallback();
            }else {
                // start authenticate after showing the verify UI
                setVerifyUI();
                startIdentify();
            }
        }
        //
    }
    
    /**
     * Sends the given result directly, without the once-only guard or the status mapping, then
     * finishes.
     */
    public void triggerCallback(IMatcher.RESULT r) 
	{
        Logger.d(TAG,"triggerCallback");
        //
		Message msg = Message.obtain();
		msg.what = 1;
        IMatcherResult imResult = new IMatcherResult();
        // The receiver gets the enum ordinal, so the meaning depends on the order of the
        // IMatcher.RESULT constants.
        imResult.result = r.ordinal();
        imResult.uvt = mUVT;
        imResult.userId = mUserID;
		msg.obj = imResult;
		//
		try {
            //when msger is null, no response
            if(msger != null){
                msger.send(msg);
            }else {
                Logger.e(TAG,"msger is null");
            }
			Logger.d(TAG,"triggerCallback ok");
		} catch (RemoteException e) {
			Logger.d(TAG,"triggerCallback failed");
		}
		//
		finish();
	}

    /**
     * Synchronized together with isVeriryResultReturned, so the UI thread and the delay threads
     * send at most one result.
     */
    public synchronized void triggerCallback() {

        Logger.d(TAG,"triggerCallback action:"+action+" fingerStatus:"+fingerVerifyStatus);
        if(isVeriryResultReturned){
            Logger.d(TAG,"triggerCallback already return");
            return;
        }
        isVeriryResultReturned = true;
        IMatcher.RESULT r=IMatcher.RESULT.CANCEL;
        // Status 0 gives SUCCESS unless back was pressed. Statuses 2, 3 and 4 give MISMATCH,
        // TIMEOUT and ERRORAUTH only with no user action, and every other case gives CANCEL. A
        // timeout followed by back within the 500 ms delay therefore sends CANCEL.
        switch (fingerVerifyStatus) {
            case 0:
                if(action == -1){
                    r = IMatcher.RESULT.SUCCESS;
                }else if(action ==1){
                    r = IMatcher.RESULT.SUCCESS;
                }
                break;
            case -1:
            case 1:
            case 5:
                if(action == 1 ){
                    r = IMatcher.RESULT.CANCEL;
                }else {
                    r = IMatcher.RESULT.CANCEL;
                }
                break;
            case 2:
                if(action == -1){
                    r = IMatcher.RESULT.MISMATCH;
                }
                break;
            case 3:
                if(action == -1){
                    r = IMatcher.RESULT.TIMEOUT;
                }
                break;
            case 4:
                if(action == -1){
                    r = IMatcher.RESULT.ERRORAUTH;
                }
                break;
            default:
                break;
        }

        //
        Message msg = Message.obtain();
        msg.what = 1;
        IMatcherResult result = new IMatcherResult();
        result.result = r.ordinal();
        result.uvt = mUVT;
        result.userId = mUserID;
        msg.obj = result;
        Logger.e(TAG,"result :" + r.toString() + " " + r.ordinal());

        //when msger is null, no response
        try {
            if(msger != null) {
                msger.send(msg);
            }else {
                Logger.e(TAG,"msger is null");
            }
           Logger.d(TAG,"triggerCallback ok");
        } catch (RemoteException e) {
           Logger.d(TAG,"triggerCallback failed");
        }
        //
        finish();
    }

}
