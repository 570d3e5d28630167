/*
 * Certificate-backed authenticator that picks one of six target types from a Base64 CUVM request
 * extension, pairing a verification method (finger, PIN or face) with a TEE or SE key protection.
 * Register and authenticate each run the base target-type check, reject provider-sourced requests,
 * read the GMCert extension for aliases, and prompt through the matcher. They then send the
 * message with the returned UVT added to its extensions. Commands 114 and 115 are routed to
 * execSetTui and execUpdatePin, each prompting the matcher before transmitting; other commands go
 * to the base class.
 */
package app.auth;

import app.attest.ByteArrays;
import app.attest.ChunkedValue;
import app.attest.CborConverter;
import app.attest.ClientInfoMessage;
import app.attest.Credential;
import app.attest.NamedPayload;

import app.transport.OperationType;

import app.util.ByteUtils;
import app.util.Logger2;

import auth.transport.AuthMethod;
import auth.transport.AuthRequest;
import auth.transport.BiometricResult;
import auth.transport.KeyType;

import co.nstant.in.cbor.CborException;

import cert.GmCertificate;

import fido.client.api.RequestSource;

import fido2.WebAuthnException;

import tee.communicator.AbstractTeeTransport;
import tee.communicator.AuthenticatorType;
import tee.communicator.ProtocolConstants;

import webauthn.RegisterRequest;
import webauthn.SignRequest;

import webauthn2.CredentialDescriptor;
import webauthn2.Transport;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CertificateAuthenticator extends Authenticator2 {
    public CertificateAuthenticator(AbstractTeeTransport session, Object request) {
        super(session, request);
    }

    /**
     * Requests whose source is PROVIDER are refused with code -32 before any matcher prompt.
     */
    public void checkSupportedExtensions() throws WebAuthnException {
        if (RequestSource.PROVIDER == session.getRequestSource()) {
            throw new WebAuthnException((byte) -32, "Contains unsupported extensions");
        }
    }

    /**
     * Reads GMCert as a string and parses its bytes. In execRegister and execAuthenticate this
     * runs after checkTargetType, which passes only when a known CUVM was found. For
     * RegisterRequest and SignRequest, that detection also required a GMCert key.
     */
    public final GmCertificate getGmCertificate() throws WebAuthnException {
        Map<String, Object> extensions = getRequestExtensions();
        String gmCert = (String) extensions.get("GMCert");
        return GmCertificate.parse(ByteUtils.stringToBytes(gmCert));
    }

    public final byte[] execSetTui(ChunkedValue value) throws WebAuthnException, CborException {
        Logger2.info("CertificateAuthenticator","execSetTui");
        byte[] result = null;
        // The matcher receives every chunk's bytes up front, before any chunk is transmitted.
        ChunkedValue.Chunk[] messages = value.split();
        byte[][] payloads = new byte[messages.length][];
        for (int i = 0; i < messages.length; i++) {
            payloads[i] = messages[i].toBytes();
        }

        String keyAlias = value.title;
        // The value's title serves as the key alias; the result returned by the prompt is not
        // read.
        AuthRequest authRequest = new AuthRequest(
                OperationType.SET_LOGO,
                this.matcherType,
                KeyType.SHIELD,
                keyAlias,
                null,
                null,
                null
        );
        authRequest.setPayloads(payloads);
        matcher.setViewController(session);
        matcher.startBiometric(authRequest);

        // Chunks go out one per command 114, in order. The first null, empty or non-zero-leading
        // response stops the loop and is returned; otherwise the last response is returned. With
        // no chunks the result stays null.
        if (messages.length > 0) {
            for (ChunkedValue.Chunk message : messages) {
                result = transmit(ByteArrays.prefixTwo(targetType, (byte) 114, message.toBytes()));
                if (result == null || result.length == 0 || result[0] != 0) {
                    break;
                }
            }
        }
        return result;
    }

    public final byte[] execUpdatePin(NamedPayload message) throws WebAuthnException, CborException {
        Logger2.info("CertificateAuthenticator","execUpdatePin");
        String keyAlias = message.name;
        // The new data reaches the matcher inside the request, and the whole message is then sent
        // with command 115; the prompt's return value is not read.
        AuthRequest authRequest = new AuthRequest(
                OperationType.UPDATE,
                this.matcherType,
                KeyType.SHIELD,
                keyAlias,
                null,
                null,
                null,
                null,
                message.data
        );
        matcher.setViewController(session);
        matcher.startBiometric(authRequest);
        return transmit(ByteArrays.prefixTwo(targetType, (byte) 115, message.toBytes()));
    }

    @Override
    public byte[] execAuthenticate(ClientInfoMessage clientInfo) throws WebAuthnException, CborException {
        super.execAuthenticate(clientInfo);
        Logger2.info("CertificateAuthenticator","execAuthenticate");
        checkSupportedExtensions();
        byte[] challenge = clientInfo.clientDataHash;
        // The rp id comes from the request given at construction, not from clientInfo.
        String rpId = ((SignRequest) request).getRpId();
        GmCertificate certificate = getGmCertificate();
        String keyAlias = certificate.getKeyAlias();
        // certAlias is passed only when the certificate has one; keyPackage is the id of the first
        // allow-list entry, or null when the list is null or empty.
        String certAlias = certificate.hasCertAlias() ? certificate.getCertAlias() : null;
        byte[] keyPackage = null;
        List<CredentialDescriptor> devices = clientInfo.allowList;
        if (devices != null && !devices.isEmpty()) {
            keyPackage = clientInfo.allowList.get(0).id;
        }

        AuthRequest authRequest = new AuthRequest(
            OperationType.SIGN,
            this.matcherType,
            KeyType.SHIELD,
            rpId,
            keyAlias,
            null,
            challenge,
            certAlias,
            keyPackage
        );
        matcher.setViewController(session);
        BiometricResult biometric = matcher.startBiometric(authRequest);

        // clearTransports edits clientInfo in place, so it runs before toBytes. Extensions are
        // then filtered against the authenticator info, the prompt's UVT is added, and the message
        // goes out with command 2.
        clearTransports(clientInfo);
        clientInfo.extensions = putExtensionsWithUvt(clientInfo.extensions, biometric.uvtData);
        return transmit(ByteArrays.prefixTwo(targetType, (byte) 2, clientInfo.toBytes()));
    }

    @Override
    public byte[] execOther(byte command, CborConverter request) throws WebAuthnException, CborException {
        // Checked here as well because commands 114 and 115 never pass through super.execOther.
        checkTargetType();
        if (command == 114) {
            return execSetTui((ChunkedValue) request);
        } else if (command == 115) {
            return execUpdatePin((NamedPayload) request);
        } else {
            return super.execOther(command, request);
        }
    }

    @Override
    public byte[] execRegister(Credential credential) throws WebAuthnException, CborException {
        super.execRegister(credential);
        Logger2.info("CertificateAuthenticator","execRegister");
        checkSupportedExtensions();
        // The clientDataHash field is passed to the matcher as the challenge.
        byte[] challenge = credential.clientDataHash;
        String rpId = ((RegisterRequest) request).getRp().id;
        GmCertificate certificate = getGmCertificate();

        String keyAlias = certificate.getKeyAlias();

        // Unlike execAuthenticate, registration passes no cert alias or key package; the prompt's
        // UVT is then attached, and the credential is sent with command 1.
        AuthRequest authRequest = new AuthRequest(
                OperationType.REG,
                this.matcherType,
                KeyType.SHIELD,
                rpId,
                keyAlias,
                null,
                challenge
        );
        matcher.setViewController(session);
        BiometricResult biometric = matcher.startBiometric(authRequest);

        clearTransports(credential);
        credential.extensions = putExtensionsWithUvt(credential.extensions, biometric.uvtData);
        return transmit(ByteArrays.prefixTwo(targetType, (byte) 1, credential.toBytes()));
    }

    @Override
    public AuthMethod getMatcherType(byte targetType) {
        // The TEE and SE variants of each method share one matcher type; any other value,
        // including -1 and -2, yields null, so no matcher is looked up.
        if (targetType == AuthenticatorType.CERTIFICATE_FINGER_TEE.getCode() ||
                targetType == AuthenticatorType.CERTIFICATE_FINGER_SE.getCode()) {//targetAK
            Logger2.info("CertificateAuthenticator","getMatcherType FINGER" );
            return AuthMethod.FINGER;
        } else if (targetType == AuthenticatorType.CERTIFICATE_FACE_TEE.getCode() ||
                targetType == AuthenticatorType.CERTIFICATE_FACE_SE.getCode()) {
            Logger2.info("CertificateAuthenticator","getMatcherType FACE" );
            return AuthMethod.FACE;
        }else if (targetType == AuthenticatorType.CERTIFICATE_PIN_TEE.getCode() ||
                targetType == AuthenticatorType.CERTIFICATE_PIN_SE.getCode()) {
            Logger2.info("CertificateAuthenticator","getMatcherType PIN" );
            return AuthMethod.PIN;}
        else {
            Logger2.warn("CertificateAuthenticator","getMatcherType Null" );
            return null;
        }
    }
    /**
     * Only internal transport is offered, and isForceLocal below always returns true.
     */
    @Override
    public Transport[] getSupportedModes() {
        return new Transport[] {
                Transport.INTERNAL
        };
    }

    @Override
    public boolean isForceLocal()
    {
        Logger2.info("CertificateAuthenticator","isForceLocal");
        return true;
    }

    @Override
    public byte mapTargetType(int authenticatorType) {
        // Query and delete requests supply the index directly; anything outside the six
        // certificate codes becomes -1, e.g. a DEVICE_ID index.
        byte targetType = -1;
        if(authenticatorType==AuthenticatorType.CERTIFICATE_FINGER_TEE.getCode() ||
        authenticatorType==AuthenticatorType.CERTIFICATE_FINGER_SE.getCode() ||
        authenticatorType==AuthenticatorType.CERTIFICATE_PIN_TEE.getCode() ||
        authenticatorType==AuthenticatorType.CERTIFICATE_PIN_SE.getCode() ||
        authenticatorType==AuthenticatorType.CERTIFICATE_FACE_TEE.getCode() ||
        authenticatorType==AuthenticatorType.CERTIFICATE_FACE_SE.getCode())
        {
            targetType = (byte) authenticatorType;
        }
        return targetType;
    }

    @Override
    public byte detectTargetType(Map<String, Object> extension) {
        byte targetType = -1;
        boolean hasCUVM = false;
        Map<String, Object> extensions = extension;

        // Runs during construction after resolveTargetType has stored the request, so the
        // instanceof checks below see the current request.
        if (extensions != null && extensions.containsKey("CUVM")) {
            hasCUVM = true;
        }
        if (hasCUVM) {
            // A register or sign request that has CUVM but no GMCert returns -2 rather than -1,
            // and checkTargetType still rejects it.
            if ((request instanceof RegisterRequest ||
                request instanceof SignRequest ) && !extensions.containsKey("GMCert")) {
                Logger2.error("CertificateAuthenticator", "GMCert extension is null");
                return -2;
            }
            String cuvmValue = (String) extensions.get("CUVM");
            byte[] hexCuvmValue = android.util.Base64.decode(cuvmValue, android.util.Base64.DEFAULT);
            // At least six decoded bytes are needed: the first four select the verification method
            // and the next two the key protection. Bytes after the sixth are ignored.
            if (hexCuvmValue == null || hexCuvmValue.length < 6) {
                Logger2.error("CertificateAuthenticator", "CUVM extension length error");
                return targetType;
            }
            String hexValue = ByteUtils.toHexString(hexCuvmValue);
            Logger2.debug("CertificateAuthenticator", "cuvm hex val:" + hexValue);
            // Parse bytes of user verify method
            byte[] hexCuvmUserValue = new byte[4];
            int start = 0;
            int indexSize = 4;
            System.arraycopy(hexCuvmValue, start, hexCuvmUserValue, 0,indexSize);
            Logger2.debug("CertificateAuthenticator", "[userVerifyMethod] HEX Value: " + ByteUtils.toHexString(hexCuvmUserValue));

            // Parse bytes of key protection type
            start += indexSize;
            byte[] hexCuvmKeyValue = new byte[2];
            indexSize = 2;
            System.arraycopy(hexCuvmValue, start, hexCuvmKeyValue, 0, indexSize);
            Logger2.debug("CertificateAuthenticator", "[keyProtectionType] HEX Value: " + ByteUtils.toHexString(hexCuvmKeyValue));

            // flag2Bytes, flag4Bytes and flag16Bytes pick finger, PIN and face; short4Bytes then
            // picks the TEE variant and short8Bytes the SE variant. Any other pairing leaves -1.
            if (Arrays.equals(hexCuvmUserValue, ProtocolConstants.flag2Bytes)) {
                if (Arrays.equals(hexCuvmKeyValue, ProtocolConstants.short4Bytes)) {
                    targetType = AuthenticatorType.CERTIFICATE_FINGER_TEE.getCode();
                } else if (Arrays.equals(hexCuvmKeyValue, ProtocolConstants.short8Bytes)) {
                    targetType = AuthenticatorType.CERTIFICATE_FINGER_SE.getCode();
                }
            } else if (Arrays.equals(hexCuvmUserValue, ProtocolConstants.flag4Bytes)) {
                if (Arrays.equals(hexCuvmKeyValue, ProtocolConstants.short4Bytes)) {
                    targetType = AuthenticatorType.CERTIFICATE_PIN_TEE.getCode();
                } else if (Arrays.equals(hexCuvmKeyValue, ProtocolConstants.short8Bytes)) {
                    targetType = AuthenticatorType.CERTIFICATE_PIN_SE.getCode();
                }
            } else if (Arrays.equals(hexCuvmUserValue, ProtocolConstants.flag16Bytes)) {
                if (Arrays.equals(hexCuvmKeyValue, ProtocolConstants.short4Bytes)) {
                    targetType = AuthenticatorType.CERTIFICATE_FACE_TEE.getCode();
                } else if (Arrays.equals(hexCuvmKeyValue, ProtocolConstants.short8Bytes)) {
                    targetType = AuthenticatorType.CERTIFICATE_FACE_SE.getCode();
                }
            }
        }
        return targetType;
    }
}
