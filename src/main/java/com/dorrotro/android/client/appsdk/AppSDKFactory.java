package com.dorrotro.android.client.appsdk;

import android.content.Context;

import com.garletra.android.framework.service.Fido;

public final class AppSDKFactory {

	private AppSDKFactory() { }

	/**
	 * The UAF client runs in this process, so its SDK sets up the process context that the client
	 * reads through Fido.Instance().
	 */
	public static IAppSDK createInstance(ProtocolType protocol, IAppSDK.ClientLocation location) {
		return new IAppSDK() {
			@Override
			public void init(Context context) {
				Fido.init(context.getApplicationContext());
			}
		};
	}
}
