/*
 * Device-key authenticator selected when request extensions contain GMKeyID, or when a query or
 * delete index equals DEVICE_ID. It has no matcher, so register and authenticate send the message
 * with no user prompt. Each runs the base check, rejects provider-sourced requests, strips
 * transports and filters extensions, then transmits through transmitWithFlag with command 1 or 2.
 * isEnabled sets the supportCheck flag that those transmissions carry.
 */
package app.auth;

import app.attest.ByteArrays;
import app.attest.ClientInfoMessage;
import app.attest.Credential;

import app.util.Logger2;

import auth.transport.AuthMethod;

import co.nstant.in.cbor.CborException;

import fido.client.api.RequestSource;

import fido2.WebAuthnException;

import tee.communicator.AbstractTeeTransport;
import tee.communicator.AuthenticatorType;

import webauthn.RegisterRequest;
import webauthn.SignRequest;

import webauthn2.Transport;

import java.util.Map;

public class DeviceKeyAuthenticator extends Authenticator2 {
    /**
     * Written only by isEnabled, which resets it on each call, so its value at transmit time comes
     * from the latest isEnabled call.
     */
    public boolean supportCheck = false;

    public DeviceKeyAuthenticator(AbstractTeeTransport session, Object request) {
        super(session, request);
    }

    public void checkSupportedExtensions() throws WebAuthnException {
        if (RequestSource.PROVIDER == session.getRequestSource()) {
            throw new WebAuthnException((byte) -32, "Contains unsupported extensions");
        }
    }

    @Override
    public byte[] execAuthenticate(ClientInfoMessage clientInfo) throws WebAuthnException, CborException {
        super.execAuthenticate(clientInfo);
        Logger2.info("DeviceKeyAuthenticator","execAuthenticate");
        checkSupportedExtensions();
        // Transports are stripped before the extensions are filtered and before toBytes reads the
        // edited message.
        clearTransports(clientInfo);
        clientInfo.extensions = putExtensions(clientInfo.extensions);
        return transmitWithFlag(ByteArrays.prefixTwo(targetType, (byte) 2, clientInfo.toBytes()), supportCheck);
    }

    @Override
    public byte[] execRegister(Credential credential) throws WebAuthnException, CborException {
        super.execRegister(credential);
        Logger2.info("DeviceKeyAuthenticator","execRegister");
        checkSupportedExtensions();
        clearTransports(credential);
        credential.extensions = putExtensions(credential.extensions);
        return transmitWithFlag(ByteArrays.prefixTwo(targetType, (byte) 1, credential.toBytes()), supportCheck);
    }

    /**
     * No matcher type means the matcher stays null and isSupported returns false.
     */
    @Override
    public AuthMethod getMatcherType(byte targetType) {
        return null;
    }
    @Override
    public Transport[] getSupportedModes() {
        return new Transport[] {
                Transport.INTERNAL
        };
    }

    @Override
    public boolean isForceLocal()
    {
        Logger2.info("DeviceKeyAuthenticator","isForceLocal");
        return true;
    }

    @Override
    public boolean isEnabled() {
        // A request whose rp id equals the string below is reported as not enabled and raises
        // supportCheck. Any other request, including types without an rp id, clears the flag and
        // returns true.
        supportCheck = false;
        String rpId = null;
        if (request instanceof RegisterRequest) {
            rpId = ((RegisterRequest) request).getRp().id;
        } else if (request instanceof SignRequest) {
            rpId = ((SignRequest) request).getRpId();
        }

        if ("com.fido2.checksupport".equals(rpId)) {
            supportCheck = true;
            return false;
        }
        return super.isEnabled();
    }

    @Override
    public byte mapTargetType(int authenticatorType) {
        byte targetType = -1;
        if (authenticatorType == AuthenticatorType.DEVICE_ID.getCode()) {
            targetType = AuthenticatorType.DEVICE_ID.getCode();
        }
        return targetType;
    }

    @Override
    public byte detectTargetType(Map<String, Object> extension) {
        byte targetType = -1;
        boolean hasGmKeyId = false;
        Map<String, Object> extensions = extension;

        if (extensions != null && extensions.containsKey("GMKeyID")) {
            hasGmKeyId = true;
        }

        // Only the presence of the key matters; its value is never read.
        if (hasGmKeyId) {
            targetType = AuthenticatorType.DEVICE_ID.getCode();
        }
        return targetType;
    }

}
