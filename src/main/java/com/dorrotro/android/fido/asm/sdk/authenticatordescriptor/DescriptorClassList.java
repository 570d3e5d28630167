/*
 * Holds a string array under the field descriptorclass for Gson binding, with plain getter and
 * setter.
 */
package com.dorrotro.android.fido.asm.sdk.authenticatordescriptor;

import com.google.gson.annotations.Expose;

@SuppressWarnings("WeakerAccess")
public class DescriptorClassList {
	@Expose
	public String[] descriptorclass;

	public String[] getDescriptorclass() {
		return descriptorclass;
	}
	public void setDescriptorclass(String[] descriptorclass) {
		this.descriptorclass = descriptorclass;
	}
}
