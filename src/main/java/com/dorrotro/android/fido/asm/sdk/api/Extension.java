/*
 * Gson-exposed extension entry with an id, a data string and a fail_if_unknown flag.
 */
package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.annotations.Expose;

public class Extension {
	@Expose public String id;
	@Expose public String data;
	@Expose public boolean fail_if_unknown;
	
	/**
	 * The flag stays false unless the caller or the JSON sets it.
	 */
	public Extension() {
		this.fail_if_unknown = false;
	}
}
