/*
 * Device-key variant that needs both the GMKeyID and GMKeyIDCert extensions, or a DEVICE_ID_CERT
 * index. Its register and authenticate skip the parent overrides and call checkTargetType
 * themselves. They send through plain transmit, so the supportCheck flag that the inherited
 * isEnabled sets is not passed on.
 */
package app.auth;

import app.attest.ByteArrays;
import app.attest.ClientInfoMessage;
import app.attest.Credential;

import app.util.Logger2;

import co.nstant.in.cbor.CborException;

import fido2.WebAuthnException;

import tee.communicator.AbstractTeeTransport;
import tee.communicator.AuthenticatorType;

import java.util.Map;

public class DeviceKeyCertAuthenticator extends DeviceKeyAuthenticator {
    public DeviceKeyCertAuthenticator(AbstractTeeTransport session, Object request) {
        super(session, request);
    }

    @Override
    public byte[] execAuthenticate(ClientInfoMessage clientInfo) throws WebAuthnException, CborException {
        Logger2.info("DeviceKeyCertAuthenticator","execAuthenticate");
        // Called directly because no super exec method runs here; the provider check, transport
        // stripping and extension filtering otherwise match the parent.
        checkTargetType();
        checkSupportedExtensions();
        clearTransports(clientInfo);
        clientInfo.extensions = putExtensions(clientInfo.extensions);
        return transmit(ByteArrays.prefixTwo(targetType, (byte) 2, clientInfo.toBytes()));
    }

    @Override
    public byte[] execRegister(Credential credential) throws WebAuthnException, CborException {
        Logger2.info("DeviceKeyCertAuthenticator","execRegister");
        checkTargetType();
        checkSupportedExtensions();
        clearTransports(credential);
        credential.extensions = putExtensions(credential.extensions);
        return transmit(ByteArrays.prefixTwo(targetType, (byte) 1, credential.toBytes()));
    }

    @Override
    public byte mapTargetType(int authenticatorType) {
        // Only DEVICE_ID_CERT maps; DEVICE_ID and every other index give -1.
        byte targetType = -1;
        if (authenticatorType == AuthenticatorType.DEVICE_ID_CERT.getCode()) {
            targetType = AuthenticatorType.DEVICE_ID_CERT.getCode();
        }
        return targetType;
    }

    @Override
    public byte detectTargetType(Map<String, Object> extension) {
        byte targetType = -1;
        boolean hasGmKeyId = false;
        boolean hasGMKeyIDCert = false;
        Map<String, Object> extensions = extension;

        if (extensions != null && extensions.containsKey("GMKeyID")) {
            hasGmKeyId = true;
        }
        if (extensions != null && extensions.containsKey("GMKeyIDCert")) {
            hasGMKeyIDCert = true;
        }

        // GMKeyID alone gives -1 here, whereas DeviceKeyAuthenticator would choose DEVICE_ID for
        // the same extensions.
        if (hasGmKeyId && hasGMKeyIDCert) {
            targetType = AuthenticatorType.DEVICE_ID_CERT.getCode();
        }
        return targetType;
    }

}
