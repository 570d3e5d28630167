package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.DeregisterAuthenticator;

import java.util.List;

public class DeregistrationRequest extends UafMessage {
    public List<DeregisterAuthenticator> authenticators;
}
