/*
 * Gson-exposed set of four strings: Text, Icon, Title and BtnIcon.
 */
package com.dorrotro.android.fido.asm.sdk.api;

import com.google.gson.annotations.Expose;

public class GetUIOut 
{
	@Expose public String Text;
	@Expose public String Icon;
	@Expose public String Title;
	@Expose public String BtnIcon;
}
