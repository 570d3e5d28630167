package com.garletra.android.framework.api;

public class ServerChallenge {

    public ServerChallenge() { }
}
