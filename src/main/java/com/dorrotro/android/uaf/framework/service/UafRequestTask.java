package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;

import com.garletra.uaf.ver0100.types.ChannelBinding;

/**
 * One UAF client request as UafProcessor.processUafRequest takes it.
 */
public class UafRequestTask {
    public Activity mActivity;
    public String mUafMessage;
    public int mCallingPid;
    public int mCallingUid;
    public String mOrigin;
    public String mAdditionalData;
    public boolean mCheckPolicy;
    public ChannelBinding mChannelBindings;
}
