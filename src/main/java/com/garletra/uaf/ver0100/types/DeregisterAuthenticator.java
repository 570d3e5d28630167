package com.garletra.uaf.ver0100.types;

public class DeregisterAuthenticator {
    public String aaid;
    public String keyID;
}
