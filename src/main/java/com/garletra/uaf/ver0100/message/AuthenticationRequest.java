package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.Policy;
import com.garletra.uaf.ver0100.types.Transaction;

import java.util.List;

public class AuthenticationRequest extends UafMessage {
    public String challenge;
    public List<Transaction> transaction;
    public Policy policy;
}
