/*
 * Tracks one shared process record so that starting a new operation cancels the previous one. A
 * worker claims the record by calling cancelProcess or initializeRecord on its own thread, then
 * polls isCanceled with its thread id. A later claim from another thread makes that poll return
 * true. A claim also notifies and drops any activity registered through setStartedActivity, and
 * the record's fields are read and written under mLock.
 */
package com.garletra.android.utils;

import com.dorrotro.android.utils.Logger;

import android.app.Activity;

public class CancelProcessor 
{
	public static final String TAG = CancelProcessor.class.getSimpleName();
	
	public static final Object mLock = new Object();
	public static volatile ProcessRecord mProcessRecord = new ProcessRecord();
	
	public static void cancelProcess()
	{
		synchronized (mLock) 
		{
			Logger.i(TAG, "cancelProcess() called for Thread " + mProcessRecord.processThreadID +
											" switch to thread " + android.os.Process.myTid());
			if (mProcessRecord.startedActivity != null)
			{	
				mProcessRecord.startedActivity.onActivityCancelled();
				mProcessRecord.startedActivity = null;
			}	
			// For example, thread 12 claims and processThreadID becomes 12; thread 15 then claims,
			// so isCanceled(12) returns true while isCanceled(15) returns false.
			mProcessRecord.processThreadID = android.os.Process.myTid();
		}	
	}
	
	public static void initializeRecord()
	{
		Logger.i(TAG, "initializeRecord(" + android.os.Process.myTid() + ") called");
		cancelProcess();
		synchronized (mLock) {
			mProcessRecord.processingTokenID = null;
			mProcessRecord.startedActivity = null;
		}
	}
	
	public static boolean isCanceled(int threadID)
	{
		boolean ret;
		synchronized (mLock) 
		{
			ret = mProcessRecord.processThreadID != threadID;
		}	
		Logger.i(TAG, "isCanceled for thread " + threadID + " returned " + ret);
		return ret;
	}
	
	public static void removeStartedActivity(Activity activity)
	{
		Logger.i(TAG, "removeStartedActivity is called for " + activity.getLocalClassName());
		synchronized (mLock) 
		{
			if ( (mProcessRecord != null) && 
					(mProcessRecord.startedActivity != null) && 
					(mProcessRecord.startedActivity.equals(activity)) )
			{
				mProcessRecord.startedActivity = null;
			}	
		}
	}
	
	public static void setStartedActivity(IActivityCancelable activity)
	{	
		// The argument must also be an Activity, or this cast throws before the lock is taken.
		Logger.i(TAG, "setActivity is called for " + ((Activity) activity).getLocalClassName());
		synchronized (mLock) {
			ProcessRecord prodRec = (mProcessRecord != null) ? mProcessRecord : new ProcessRecord();
			prodRec.startedActivity = activity;
			mProcessRecord = prodRec;
		}
	}
	
	public static class ProcessRecord{
		public int processThreadID = -1;
		public String processingTokenID = null;
		public IActivityCancelable startedActivity = null;
	}
}
