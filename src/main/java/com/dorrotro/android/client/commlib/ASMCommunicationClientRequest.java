package com.dorrotro.android.client.commlib;

import android.app.Activity;

/**
 * An ASM JSON request and the activity it is sent from (null when there is none).
 */
public class ASMCommunicationClientRequest {
    public String sRequest;
    public Activity callerActivityContext;
}
