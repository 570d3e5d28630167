/*
 * Drives safety-key registration and signing on the fingerprint (DEFAULT) or face (DEFAULT_FACE)
 * authenticator type. detectTargetType chooses the type from AAGUIDs in the request extensions
 * through session.aaguidMatcher, and mapTargetType and getMatcherType turn type codes into target
 * bytes and an AuthMethod. execRegister and execAuthenticate follow one order: parent call,
 * matcher UI setup, biometric prompt, transport clearing, UVT extension, then transmit with
 * targetType and an operation byte. Both use the inherited matcher, matcherType, targetType,
 * session and credentials fields.
 */
package app.auth;

import app.attest.ClientInfoMessage;
import app.attest.Credential;
import app.attest.ByteArrays;

import app.util.Logger2;

import webauthn.ExtensionUtils;

import fido2.WebAuthnException;

import co.nstant.in.cbor.CborException;

import tee.communicator.AbstractTeeTransport;
import tee.communicator.AuthenticatorType;

import app.transport.OperationType;

import auth.transport.AuthEnrollment;
import auth.transport.AuthMethod;
import auth.transport.AuthRequest;
import auth.transport.AuthSettings;
import auth.transport.BiometricResult;
import auth.transport.KeyType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public class SafetyKeyAuthenticator extends Authenticator2{
    private static final String TAG = "SafetyKeyAuthenticator";

    public SafetyKeyAuthenticator(AbstractTeeTransport transport, Object request) {
        super(transport, request);
    }

    /**
     * Each String entry is parsed as a UUID, and its 128 bits are written big-endian into 16 bytes
     * that become the lookup key. Non-strings are skipped, and a malformed UUID is logged while
     * the loop continues. The first non-null match wins; null input or no match gives null.
     */
    public final AuthMethod aaguidToMatcherType(Object[] aaguids) {
        AuthMethod matcherType = null;
        Logger2.error(TAG, "aaguidToStr: " + Arrays.toString(aaguids));
        if (aaguids == null) {
            return matcherType;
        }
        for (Object obj : aaguids) {
            if (!(obj instanceof String)) {
                Logger2.warn(TAG, "aaguidToStr: continue " + obj);
                continue;
            }
            try {
                String aaguidStr;
                ByteBuffer bb = ByteBuffer.allocate(16);
                UUID uuid=UUID.fromString((String) obj);
                bb.putLong(uuid.getMostSignificantBits());
                bb.putLong(uuid.getLeastSignificantBits());
                // The raw bytes are decoded with the platform default charset, so the lookup key
                // depends on that charset.
                aaguidStr = new String(bb.array());
                matcherType = session.aaguidMatcher(aaguidStr);
                Logger2.debug(TAG, "aaguidStr="+aaguidStr +",matcherType="+matcherType);
                if (matcherType != null) {
                    break;
                }
            } catch (Exception e) {
                Logger2.error(TAG, "aaguidToMatcher Exception", e);
            }
        }
        return matcherType;
    }

    @Override
    public byte[] execAuthenticate(ClientInfoMessage message) throws WebAuthnException, CborException {
        super.execAuthenticate(message);
        Logger2.info(TAG, "execAuthenticate");
        // Throws code 46 when the shared credentials list is missing or empty.
        if (credentials == null || credentials.isEmpty()) {
            throw new WebAuthnException((byte) 46);
        }
        String rpId = message.rpId;
        // A null allow list gives false; otherwise the result is true only when its size equals
        // the credential count, for example 2 and 2.
        boolean isUserHasAttested = message.allowList != null
                && message.allowList.size() == credentials.size();

        matcher.setViewController(session);
        AuthSettings settings = new AuthSettings(rpId, null, isUserHasAttested, null);
        matcher.authenticateSafetyKey(settings);

        byte[] request = message.clientDataHash;
        String displayText = ExtensionUtils.getTxAuthSimple(getRequestExtensions());
        AuthRequest req = new AuthRequest(OperationType.SIGN,
                matcherType,
                KeyType.SAFETY_KEY,
                rpId,
                null,
                null,
                request,
                displayText,
                null
        );
        req.setDisplayName(getFallbackAccountId());
        BiometricResult bioResult = matcher.startBiometric(req);
        clearTransports(message);
        message.extensions = putExtensionsWithUvt(message.extensions, bioResult.uvtData);
        // The payload is prefixed with targetType and operation byte 2 for signing; execRegister
        // uses 1.
        return transmit(ByteArrays.prefixTwo(targetType, (byte) 2, message.toBytes()));
    }


    @Override
    public byte[] execRegister(Credential message) throws WebAuthnException, CborException {
        super.execRegister(message);
        Logger2.info(TAG, "execRegister");
        String rpID = message.rp.id;
        String name = message.rp.name;
        String displayName = message.user.displayName;

        matcher.setViewController(session);
        AuthEnrollment reg = new AuthEnrollment(rpID, name, displayName, null);
        matcher.registerSafetyKey(reg);

        byte[] challenge = message.clientDataHash;
        AuthRequest req = new AuthRequest(OperationType.REG, matcherType, KeyType.SAFETY_KEY,
                rpID, name, displayName, challenge);
        req.setDisplayName(getFallbackAccountId());
        BiometricResult bioResult = matcher.startBiometric(req);
        clearTransports(message);
        message.extensions = putExtensionsWithUvt(message.extensions, bioResult.uvtData);
        // The same targetType prefix is used with operation byte 1 for registration.
        return transmit(ByteArrays.prefixTwo(targetType, (byte) 1, message.toBytes()));
    }

    @Override
    public AuthMethod getMatcherType(byte usage) {
        // DEFAULT maps to FINGER and DEFAULT_FACE to FACE; any other usage gives null.
        if (usage == AuthenticatorType.DEFAULT.getCode()) {
            Logger2.info(TAG, "getMatcherType FINGER");
            return AuthMethod.FINGER;
        } else if (usage == AuthenticatorType.DEFAULT_FACE.getCode()) {
            Logger2.info(TAG, "getMatcherType FACE");
            return AuthMethod.FACE;
        }
        Logger2.warn(TAG, "getMatcherType Null");
        return null;
    }

    @Override
    public byte mapTargetType(int type) {
        // The two supported codes map to themselves; anything else gives -1.
        if (type == AuthenticatorType.DEFAULT.getCode()) {
            return AuthenticatorType.DEFAULT.getCode();
        }else if(type == AuthenticatorType.DEFAULT_FACE.getCode()){
            return AuthenticatorType.DEFAULT_FACE.getCode();
        }
        return -1;
    }

    @Override
    public byte detectTargetType(Map<String, Object> extensions) {
        AuthenticatorType defaultType = AuthenticatorType.DEFAULT;
        // The default code stays unless a FACE match switches it. No AAGUIDs, a FINGER match or no
        // match at all all give DEFAULT.
        byte result = defaultType.getCode();
        Object[] aaguids = ExtensionUtils.getAaguid(extensions);
        if (aaguids != null) {
            Logger2.info(TAG, "targetAk aaguid");
            AuthMethod matcherType = aaguidToMatcherType(aaguids);
            if (AuthMethod.FINGER == matcherType) {
                result = defaultType.getCode();
            } else if (AuthMethod.FACE == matcherType) {
                AuthenticatorType faceType = AuthenticatorType.DEFAULT_FACE;
                result = faceType.getCode();
            }
        }
        return result;
    }
}
