/*
 * Gson request setting one StateEnum key to a string value for an origin and user; State is
 * created in the constructor so its fields can be set directly.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class SetStateIn {

    public SetStateIn() {
        this.State = new StateType();
    }

    public static class StateType {

		@Expose
        public AuthenticatorApi.StateEnum Key;

		@Expose
        public String Value;
    }

	@Expose
    public String Origin;

	@Expose
    public String UserID;

	@Expose
    public StateType State;

}
