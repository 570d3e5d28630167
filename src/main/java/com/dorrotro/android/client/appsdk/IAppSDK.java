package com.dorrotro.android.client.appsdk;

import android.content.Context;

/**
 * A client of one protocol, reached in this process or elsewhere.
 */
public interface IAppSDK {

	public static enum ClientLocation {
		LOCAL_CLIENT
	}

	/**
	 * Sets the client up for the given context. May block, so it is called off the UI thread.
	 */
	public void init(Context context);
}
