package com.garletra.android.framework.api;

public class DsmGetLogsOut {

    public DsmGetLogsOut() { }
}
