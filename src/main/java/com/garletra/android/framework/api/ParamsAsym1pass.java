/*
 * Gson parameters for Asym1Pass: a server challenge and the allowed auth suites, both created in
 * the constructor so neither starts null.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Params for Asym1Pass
 *
 */
public class ParamsAsym1pass {

    public ParamsAsym1pass() {
        this.Challenge = new ServerChallenge();
        this.AuthSuites = new ArrayList<AuthenticatorApi.AuthSuiteEnum>();
    }

	@Expose
    public ServerChallenge Challenge;

	@Expose
    public List<AuthenticatorApi.AuthSuiteEnum> AuthSuites;

}
