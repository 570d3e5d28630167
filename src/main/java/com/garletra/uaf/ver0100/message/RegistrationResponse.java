package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.AuthenticatorRegistrationAssertion;
import com.garletra.uaf.ver0100.types.OperationHeader;

import java.util.List;

public class RegistrationResponse extends UafMessage {
    public String fcParams;
    public List<AuthenticatorRegistrationAssertion> assertions;

    public RegistrationResponse(String appID) {
        header = new OperationHeader();
        header.op = OperationHeader.OperationType.Reg;
        header.appID = appID;
    }
}
