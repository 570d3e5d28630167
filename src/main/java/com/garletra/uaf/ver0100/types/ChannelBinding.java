package com.garletra.uaf.ver0100.types;

public class ChannelBinding {
    public String serverEndPoint;
    public String tlsServerCertificate;
    public String tlsUnique;
    public String cid_pubkey;
}
