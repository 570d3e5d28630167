package com.garletra.android.utils;

/**
 * The UAF client's name for the one ActivityStarter of the app.
 */
public class ActivityStarter extends com.dorrotro.android.utils.ActivityStarter {
}
