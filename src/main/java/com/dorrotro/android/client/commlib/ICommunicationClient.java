package com.dorrotro.android.client.commlib;

/**
 * A transport to ASM modules: lists the modules it reaches and sends a request to one of them; the
 * answer comes back through the ICommunicationClientResponse.
 */
public interface ICommunicationClient {

    String[] getServiceModuleList(String moduleType);

    void postRequest(String component, String tcUrl, Object request);

    long sendRequest(String component, String tcUrl, Object request, ICommunicationClientResponse response);

    void removeRequest(long id);

    void waitForResponse(long timeOutMSec);
}
