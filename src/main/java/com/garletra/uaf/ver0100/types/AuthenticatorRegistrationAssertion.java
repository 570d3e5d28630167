package com.garletra.uaf.ver0100.types;

public class AuthenticatorRegistrationAssertion {
    public String assertionScheme;
    public String assertion;

    public AuthenticatorRegistrationAssertion(String assertionScheme, String assertion) {
        this.assertionScheme = assertionScheme;
        this.assertion = assertion;
    }
}
