package com.garletra.uaf.ver0100.types;

public class AuthenticatorSignAssertion {
    public String assertionScheme;
    public String assertion;

    public AuthenticatorSignAssertion(String assertionScheme, String assertion) {
        this.assertionScheme = assertionScheme;
        this.assertion = assertion;
    }
}
