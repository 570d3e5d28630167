package com.dorrotro.android.client.appsdk;

public enum ProtocolType {
	UAF
}
