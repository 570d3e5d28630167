/*
 * Shows an end-user licence agreement and reports the user's choice to the starter through
 * ActivityStarter.setResult, then finishes. The "view terms" button swaps the dialog layout for a
 * web view holding the terms. Back returns from the web view to the dialog, or cancels when the
 * dialog is showing. Leaving the activity through pause, or through the cancel processor's
 * callback, also records RESULT_CANCELED.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.xiaomi.fido.R;
import com.dorrotro.android.utils.Logger;
import com.garletra.android.utils.ActivityStarter;
import com.garletra.android.utils.CancelProcessor;
import com.garletra.android.utils.IActivityCancelable;

public class EulaDialogActivity extends Activity implements IActivityCancelable {
	
	public static String TAG = EulaDialogActivity.class.getSimpleName();
	/**
	 * Static, so the choice to view the terms survives the activity being recreated; onStart uses
	 * it to reopen the web view, and back clears it.
	 */
	private static boolean isViewTermsPressed = false;
	
	public final static int EULA_CANCELED = 0;
	public final static int EULA_AGREED = 1;
	
	// UI elements
	private RelativeLayout lyt_Dialog;
	private RelativeLayout lyt_WebView;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
	public void onActivityCancelled() {
    	// The isFinishing check stops a result already set by agree or cancel from being
    	// overwritten with RESULT_CANCELED.
    	if (!this.isFinishing()) {
			ActivityStarter.setResult(getIntent(), Activity.RESULT_CANCELED);
			finish();
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula_dialog);
		setTitle(R.string.eula_title);
		lyt_Dialog = (RelativeLayout) findViewById(R.id.lyt_Dialog);
		lyt_WebView = (RelativeLayout) findViewById(R.id.lyt_WebView);
		((WebView) findViewById(R.id.eula_web_view)).loadData(getString(R.string.eula_terms), "text/html", "utf-8");
		findViewById(R.id.eula_view_terms).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isViewTermsPressed = true;
				lyt_Dialog.setVisibility(View.GONE);
				lyt_WebView.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.eula_agree).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityStarter.setResult(getIntent(), EULA_AGREED);
				finish();
			}
		});
		findViewById(R.id.eula_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityStarter.setResult(getIntent(), EULA_CANCELED);
				finish();
			}
		});
		// If ActivityStarter rejects this intent, the activity finishes before it is registered
		// with CancelProcessor.
		if (!ActivityStarter.setActivity(this, getIntent())) {
			finish();
			return;
		}
		CancelProcessor.setStartedActivity(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		if(isViewTermsPressed) {
			lyt_Dialog.setVisibility(View.GONE);
			lyt_WebView.setVisibility(View.VISIBLE);
		}
    }
	

	@Override
	public void onBackPressed() {
		
		Logger.i(TAG, "BACK button is pressed");
		isViewTermsPressed = false;
		if (lyt_WebView.isShown()){
			lyt_Dialog.setVisibility(View.VISIBLE);
			lyt_WebView.setVisibility(View.GONE);
		}
		else {
			ActivityStarter.setResult(getIntent(), Activity.RESULT_CANCELED);
			finish();
		}
    }
	
	@Override
	public void onPause() {
		
		super.onPause();
		// Pausing for any reason other than finishing, such as switching apps, cancels the
		// agreement, so the activity never stays paused without a result.
		if (!this.isFinishing()) {

			ActivityStarter.setResult(getIntent(), Activity.RESULT_CANCELED);

			finish();
		}

	}


}
