package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.Policy;

public class RegistrationRequest extends UafMessage {
    public String challenge;
    public String username;
    public Policy policy;
}
