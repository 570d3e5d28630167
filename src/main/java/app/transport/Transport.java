/*
 * Contract for talking to an authenticator. exec sends a command byte with a CborConverter and
 * returns the raw response bytes, getTransports lists the webauthn2 transport kinds, and prepare
 * and exec can fail with WebAuthnException.
 */
package app.transport;

import app.attest.AuthenticatorInfo2;

import app.attest.CborConverter;

import co.nstant.in.cbor.CborException;

import fido.client.api.RequestSource;

import fido2.WebAuthnException;


public interface Transport {
    void setAuthenticatorInfo(AuthenticatorInfo2 info);
    void prepare() throws WebAuthnException;
    byte[] exec(byte cmd, CborConverter cborConverter) throws WebAuthnException, CborException;

    webauthn2.Transport[] getTransports();

    boolean isUserIdDecode(RequestSource source, String userId);
}
