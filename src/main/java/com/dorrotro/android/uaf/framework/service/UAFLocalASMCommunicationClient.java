package com.dorrotro.android.uaf.framework.service;

import android.content.Context;

import com.dorrotro.android.client.commlib.ASMCommunicationClientRequest;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.fido.asm.implementation.asmcore.AsmLocalAgent;
import com.garletra.android.framework.service.Fido;

/**
 * Reaches the ASM of this app in-process through AsmLocalAgent; the call blocks until the ASM answers.
 */
public class UAFLocalASMCommunicationClient implements ICommunicationClient {

    @Override
    public String[] getServiceModuleList(String moduleType) {
        return new String[] {AsmLocalAgent.instance(Fido.Instance()).getComponentName().flattenToShortString()};
    }

    @Override
    public void postRequest(String component, String tcUrl, Object request) {
    }

    @Override
    public long sendRequest(String component, String tcUrl, Object request, ICommunicationClientResponse response) {
        ASMCommunicationClientRequest asmRequest = (ASMCommunicationClientRequest) request;
        Context context = asmRequest.callerActivityContext != null ? asmRequest.callerActivityContext : Fido.Instance();
        String answer = AsmLocalAgent.instance(context).process(context, asmRequest.sRequest);
        if (answer == null) {
            response.onError("Local ASM gave no response");
        } else {
            response.onResponse(null, answer);
        }
        return 0;
    }

    @Override
    public void removeRequest(long id) {
    }

    @Override
    public void waitForResponse(long timeOutMSec) {
    }
}
