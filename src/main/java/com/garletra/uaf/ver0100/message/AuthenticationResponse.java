package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.AuthenticatorSignAssertion;
import com.garletra.uaf.ver0100.types.OperationHeader;

import java.util.List;

public class AuthenticationResponse extends UafMessage {
    public String fcParams;
    public List<AuthenticatorSignAssertion> assertions;

    public AuthenticationResponse(String appID) {
        header = new OperationHeader();
        header.op = OperationHeader.OperationType.Auth;
        header.appID = appID;
    }
}
