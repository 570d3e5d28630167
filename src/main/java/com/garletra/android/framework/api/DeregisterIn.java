package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

/**
 * With no AppID and no KeyID it asks to remove every registration.
 */
public class DeregisterIn {

    public DeregisterIn() { }

	@Expose
    public String AppID;

	@Expose
    public String KeyID;
}
