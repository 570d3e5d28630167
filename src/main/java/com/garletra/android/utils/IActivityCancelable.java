package com.garletra.android.utils;

/**
 * An activity that CancelProcessor can close when its process is cancelled.
 */
public interface IActivityCancelable {
	void onActivityCancelled();
}
