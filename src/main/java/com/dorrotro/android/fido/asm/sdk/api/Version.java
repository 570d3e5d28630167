package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.annotations.Expose;

/**
 * Gson-exposed major and minor version pair with a readable toString.
 */
public class Version {

	@Expose public short major;
	@Expose public short minor;

	/**
	 * Both parts start at -1, so an unset version prints as Version{major=-1, minor=-1}.
	 */
	public Version()
	{
		major = -1;
		minor = -1;
	}
	
	public Version(short major, short minor)
	{
		this.major = major;
		this.minor = minor;
	}
	
	@Override
	public String toString() 
	{
		return "Version{" +
		"major=" + major + "" + 
		", minor=" + minor + "" +
		"}";
	}
}
