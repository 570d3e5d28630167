package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class GetStateOut {

    public GetStateOut() { }

	@Expose
    public String Value;
}
