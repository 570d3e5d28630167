/*
 * Gson reply from a registration: the mode and scheme used, the new registration ID and a data
 * string.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class RegisterOut {

    public RegisterOut() { }
    
	@Expose
    public AuthenticatorApi.RegModeEnum Mode;

	@Expose
    public String RegistrationID;

	@Expose
    public AuthenticatorApi.RegSchemeEnum Scheme;

	@Expose
    public String Data;

}
