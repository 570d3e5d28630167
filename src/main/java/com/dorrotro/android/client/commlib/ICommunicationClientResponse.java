package com.dorrotro.android.client.commlib;

public interface ICommunicationClientResponse {

    void onResponse(String requestId, Object response);

    void onError(String error);

    void onRemoveRequest();
}
