/*
 * Gson request naming an origin, user and StateEnum key to read, with strictMode off by default.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class GetStateIn {

    public GetStateIn() {}
    
	@Expose
    public String Origin;

	@Expose
    public String UserID;

	@Expose
    public AuthenticatorApi.StateEnum Key;

	@Expose
    public boolean strictMode = false;

}
