package com.garletra.android.framework.api;

public class VendorInfo {

    public VendorInfo() { }
}
