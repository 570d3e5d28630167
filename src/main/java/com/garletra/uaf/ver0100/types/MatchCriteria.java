package com.garletra.uaf.ver0100.types;

import java.util.List;

/**
 * One UAF policy criterion; a field left null is not matched.
 */
public class MatchCriteria {
    public List<String> aaid;
    public List<String> vendorID;
    public List<String> keyIDs;
    public Long userVerification;
    public Integer keyProtection;
    public Integer matcherProtection;
    public Long attachmentHint;
    public Integer tcDisplay;
    public List<Integer> authenticationAlgorithms;
    public List<String> assertionSchemes;
    public List<Integer> attestationTypes;

    @Override
    public String toString() {
        return "MatchCriteria{aaid=" + aaid + ", vendorID=" + vendorID + ", keyIDs=" + keyIDs + "}";
    }
}
