/*
 * AsyncTask base that shows a modal progress dialog while work runs and keeps its own running and
 * finished flags. Callers invoke onPreExecute(Context) themselves, because it overloads rather
 * than overrides the framework hook, then call executeAsync. Subclasses override doInBackground.
 * The dialog is dismissed on completion or cancellation, and a back press cancels the task with
 * interruption.
 */
package com.garletra.android.utils;

import com.dorrotro.android.utils.Logger;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class CustomAsyncTask extends AsyncTask<Object, Void, Object> {

	private static final String TAG = com.garletra.android.utils.CustomAsyncTask.class.getName();
	
	public Context mContext = null;
	/**
	 * Separate from getStatus(): it stays null until onPreExecute(Context) runs with a non-null
	 * context, then becomes RUNNING and later FINISHED.
	 */
	public Status mStatus;
	
	private ProgressDialog progressDialog = null;
	public String mDialogString = null;
	public boolean mIsCancelled = false;

	public boolean useProgress = true;
	
	public static String getTag() 
	{
		return TAG;
	}
	
	private void dismissProgressDialog()
	{
		if( progressDialog != null )
		{
			// dismiss throws this when the dialog's window is no longer attached; the reference is
			// cleared either way.
			try
			{
				progressDialog.dismiss();
			} 
			catch (IllegalArgumentException iae) 
			{
				// ignored
			}
			progressDialog = null;
		}
	}

	@Override
	public Object doInBackground(Object... params) 
	{
		Logger.i(TAG, "doInBackground");
		return null;
	}

	/**
	 * Uses the shared thread pool, so several tasks run in parallel rather than one after another.
	 */
	public void executeAsync(Object... params)
	{
		//Start every task separatly.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
	}
	
	@Override
	public void onCancelled() 
	{
		super.onCancelled();
		Logger.i(TAG, "onCancelled()");
		
		mStatus = Status.FINISHED;
		mIsCancelled = true;
		
		if (useProgress){
			dismissProgressDialog();
		}
	}
	
	@Override
	public void onPostExecute(Object result) 
	{
		super.onPostExecute(result);
		Logger.i(TAG, "onPostExecute()");
		
		mStatus = Status.FINISHED;
		
		if (useProgress){
			dismissProgressDialog();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void onPreExecute(Context aContext) 
	{
		Logger.i(TAG, "onPreExecute(aContext = " + aContext + ")");
		
		if (aContext == null)
		{
			return;
		}

		mContext = aContext;
		if (useProgress){
			progressDialog = new ProgressDialog( mContext ){
				@Override
				public final void onBackPressed() 
				{
					Logger.i(getTag(), "onBackPressed");
					
					mIsCancelled = true;
					mStatus = AsyncTask.Status.FINISHED;

					CustomAsyncTask.this.cancel(true);
				}
			};

			// Back still ends the dialog only because onBackPressed is overridden above.
			progressDialog.setCancelable(false);
			if( mDialogString == null )
			{
				// Needs a string resource named please_wait in the app package when no custom
				// message is set.
				int identifier = mContext.getResources().getIdentifier("please_wait","string", mContext.getPackageName());
				Logger.i(TAG, "get resource string.please_wait from package " + mContext.getPackageName() + ": " + identifier);
				progressDialog.setMessage(mContext.getString(identifier));
			}
			else
			{
				progressDialog.setMessage(mDialogString);
			}
			progressDialog.show();
		}
		
		mStatus = Status.RUNNING;
	}
	
	public Status status(){
		return mStatus;
	}
}
