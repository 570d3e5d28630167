/*
 * Shows a transaction to the user and reports the choice through ActivityStarter.setResult on the
 * launching intent. onCreate loads a layout found by name and starts SetUIAsync, which reads
 * TRANSACTION_TYPE and TRANSACTION from the intent off the main thread. onPostExecute then shows
 * either a PNG image or Base64-decoded UTF-8 text, wires the confirm button and calls setActivity.
 * Confirm reports SUCCESS, while back, pause and decode failures report CANCELED and finish.
 */
package com.dorrotro.android.fido.asm.implementation.authenticatorcore.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotro.android.fido.asm.sdk.exception.ASMError;
import com.dorrotro.android.utils.ActivityStarter;
import com.dorrotro.android.utils.Logger;

import java.io.UnsupportedEncodingException;

public class TransactionActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = TransactionActivity.class.getSimpleName();
	private Intent intent = null;

	/**
	 * Back reports CANCELED before finishing, so the caller gets a cancellation rather than no
	 * result.
	 */
	@Override
	public void onBackPressed() {
		Logger.i(TAG, "BACK button is pressed");
		ActivityStarter.setResult(getIntent(), ASMError.Error.CANCELED.code());
		TransactionActivity.this.finish();
	}

	/**
	 * Only a view whose id equals the id found by name for id_confirm_btn reports SUCCESS, and
	 * clicks from other views do nothing. Calling finish here makes isFinishing true, so onPause
	 * does not then overwrite the result with CANCELED.
	 */
	@Override
	public void onClick(View v) {
		int viewId;
		
		viewId = v.getId();
		viewId = TransactionActivity.this.getApplicationContext().getResources().getIdentifier("id_confirm_btn", "id", TransactionActivity.this.getApplicationContext().getPackageName());

		if (v.getId()==viewId)
		{
			ActivityStarter.setResult(getIntent(), ASMError.Error.SUCCESS.code());
			TransactionActivity.this.finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Logger.v(TAG, "onCreate");
		
		int viewId;
		
		// The layout id is found by name at run time, so a layout named asm_core_conf_transaction
		// must exist in the application package, since getIdentifier returns 0 when none does.
		viewId = getApplicationContext().getResources().getIdentifier("asm_core_conf_transaction", "layout", this.getApplicationContext().getPackageName());
		setContentView(viewId);
		// Runs on the thread pool executor, so this task does not queue behind other AsyncTasks on
		// the default serial executor.
		new SetUIAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onPause() {
		Logger.i(TAG, "onPause called");
		super.onPause();
		// Any pause not caused by the activity's own finish, such as another app coming to the
		// front, counts as a cancel and closes the screen.
		if (!TransactionActivity.this.isFinishing()) {
			ActivityStarter.setResult(getIntent(), ASMError.Error.CANCELED.code());
			TransactionActivity.this.finish();
		}
	}

	/**
	 * Called once the UI is ready. If ActivityStarter.setActivity returns false, the activity
	 * finishes without setting a result here.
	 */
	private void setActivity() {
		if(!ActivityStarter.setActivity(TransactionActivity.this, getIntent())) {
			TransactionActivity.this.finish();
		}
	}

	/**
	 * Shares the outer intent field, and its own fields carry the decoded data from doInBackground
	 * to onPostExecute.
	 */
	public class SetUIAsync extends AsyncTask<String,Void,Void>   
	{
		// Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
		public static final int BASE64_ENCODING = 11;
		private String type = null;
		private String strPng = null;
		public byte[] transaction_png = null;

		private SetUIAsync() {}

		@Override
		public Void doInBackground(String... values) {
			intent = getIntent();
			type = intent.getStringExtra("TRANSACTION_TYPE");
			// Only the exact type string image/png takes the image path. A null or any other type
			// is treated as text and left encoded until onPostExecute.
			if (null!=type && type.equals("image/png"))
			{
				strPng = intent.getStringExtra("TRANSACTION");
				try {
					transaction_png = android.util.Base64.decode(strPng, BASE64_ENCODING);
				} catch (IllegalArgumentException | NullPointerException e) {
					Logger.e(TAG, e);
					// cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, so
					// a missing or malformed image ends the activity with CANCELED.
					cancel(false);
					return null;
				}
				// An empty result is only logged, and onPostExecute still decodes it, which gives
				// a null bitmap.
				if (transaction_png.length == 0)
					Logger.e(TAG, "Nothing to display");
			}
			else
				strPng = intent.getStringExtra("TRANSACTION"); 
			return null;
		}

		@Override
		public void onCancelled() {
			ActivityStarter.setResult(getIntent(), ASMError.Error.CANCELED.code());
			TransactionActivity.this.finish();
		}

		@Override
		public void onPostExecute(final Void unused) 
		{
			int viewId;

			// Both view ids are found by name, so the layout must contain transaction_content and
			// transaction_text, or findViewById returns null.
			viewId = TransactionActivity.this.getApplicationContext().getResources().getIdentifier("transaction_content", "id", TransactionActivity.this.getApplicationContext().getPackageName());
			ImageView imageView = (ImageView)TransactionActivity.this.findViewById(viewId);

			viewId = TransactionActivity.this.getApplicationContext().getResources().getIdentifier("transaction_text", "id", TransactionActivity.this.getApplicationContext().getPackageName());
			TextView text = (TextView)TransactionActivity.this.findViewById(viewId);
			

			if (null!=type && type.equals("image/png"))
			{
				imageView.setImageBitmap(BitmapFactory.decodeByteArray(transaction_png, 0, transaction_png.length));
				imageView.setVisibility(View.VISIBLE);
				text.setVisibility(View.GONE);
			}
			else
			{	
				byte[] data;
				try {
					// Text is decoded here on the main thread. A null or malformed TRANSACTION
					// reports CANCELED and finishes before the confirm button is wired.
					data = android.util.Base64.decode(strPng, BASE64_ENCODING);
				} catch (IllegalArgumentException | NullPointerException e) {
					Logger.e(TAG, e);
					ActivityStarter.setResult(getIntent(), ASMError.Error.CANCELED.code());
					TransactionActivity.this.finish();
					return;
				}
				try {
					// If UTF-8 were unsupported, strPng would keep its Base64 form and be shown as
					// is.
					strPng = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Logger.e(TAG, e);
				}
				
				text.setText(strPng);
				text.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
			}

			// The listener is attached only after the content is in place, so confirm cannot
			// report SUCCESS before the transaction is on screen.
			viewId = getApplicationContext().getResources().getIdentifier("id_confirm_btn", "id", TransactionActivity.this.getApplicationContext().getPackageName());
			Button button = (Button)TransactionActivity.this.findViewById(viewId);
			button.setOnClickListener(TransactionActivity.this);
			TransactionActivity.this.setActivity();
			super.onPostExecute(unused);
		}
	}
}
