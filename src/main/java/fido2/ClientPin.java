/*
 * Runs the client side of a PIN exchange with an authenticator over a Transport, keeping the
 * shared secret and PIN token in fields. Calls must follow a fixed order. getSharedSecret performs
 * an ECDH agreement with the authenticator's key and stores SHA-256 of the secret. getPinToken
 * then sends the PIN hash encrypted under that secret and decrypts the returned token. getPinAuth
 * finally derives a 16-byte HMAC over a client data hash from the token. getPinToken and
 * getPinAuth throw code 56 while the field they need is still null.
 */
package fido2;

import app.attest.AuthenticatorInfo3;
import app.attest.AuthenticatorResponse;
import app.transport.Transport;
import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.Logger2;

import co.nstant.in.cbor.CborException;

import webauthn2.CoseAlgorithm;
import webauthn2.CoseKey;
import webauthn2.CoseKey2;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ClientPin {
    public final Transport transport;
    public byte[] pinToken;
    /**
     * SHA-256 of the ECDH secret; it is the AES key for both the outgoing PIN hash and the
     * incoming PIN token.
     */
    public byte[] sharedSecret;

    public ClientPin(Transport transport) {
        this.transport = transport;
    }

    /**
     * Accepts only a 16-byte input, throwing code 49 otherwise, and encrypts it with AES-CBC under
     * key using an all-zero 16-byte IV.
     */
    public final byte[] encryptPinHash(byte[] key, byte[] pinHashEnc)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, WebAuthnException {
        if(pinHashEnc.length != 16) {
            Logger2.error("ClientPin","pin hash length not fit");
            throw new WebAuthnException((byte) 49);
        }
        byte[] iv = new byte[16];
        return CryptoUtil.aesEncryptCbc(key, pinHashEnc, iv);
    }

    /**
     * Sends the request as command byte 6 and parses the reply; a CBOR parse failure becomes code
     * 16, and other exceptions from the transport propagate.
     */
    public final AuthenticatorResponse sendRequest(AuthenticatorInfo3 authenticatorInfo3) throws WebAuthnException{
        try {
            byte[] response = transport.exec((byte) 6, authenticatorInfo3);
            AuthenticatorResponse authenticatorResponse = new AuthenticatorResponse();
            authenticatorResponse.parse(response);
            return authenticatorResponse;
        } catch (CborException e) {
            Logger2.errorWithCause("ClientPin", "execAk failed by cbor", e);
            throw new WebAuthnException((byte) 16);
        }
    }

    /**
     * Returns the first 16 bytes of HMAC-SHA-256 over clientDataHash, keyed by the PIN token. Any
     * failure is logged and yields null rather than an exception, so callers must check the
     * result.
     */
    public byte[] getPinAuth(byte[] clientDataHash) throws WebAuthnException {
        Logger2.debug("ClientPin", "getPinAuth start");
        if (pinToken == null) {
            throw new WebAuthnException((byte) 56);
        }
        try {
            byte[] pinAuth = computeHmac(pinToken, clientDataHash, 16);
            Logger2.debug("ClientPin", "getPinAuth get pinAuth success");
            return pinAuth;
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.errorWithCause("ClientPin", "getPinAuth failed", e);
            return null;
        }
    }

    /**
     * Validates the PIN before any key work, then sends sub-command 5 with the platform's ECDH
     * public key and the encrypted PIN hash. The platform_pin_key alias must already hold the pair
     * set up by getSharedSecret, or the key lookup fails with code 56. On status 0 the returned
     * token is decrypted with the shared secret and stored; any other status is thrown as its own
     * code.
     */
    public void getPinToken(String pin) throws WebAuthnException{
        Logger2.info("ClientPin", "getPinToken start");
        if (sharedSecret == null) {
            Logger2.error("ClientPin", "getPinToken failed secret is null");
            throw new WebAuthnException((byte) 56);
        }
        byte[] pinBytes = encodePin(pin);
        if (pinBytes == null) {
            Logger2.error("ClientPin", "getPinToken start pin not valid");
            throw new WebAuthnException((byte) 55);
        }

        AuthenticatorInfo3 authenticatorInfo3 = new AuthenticatorInfo3();
        authenticatorInfo3.pinProtocol = 1;
        authenticatorInfo3.subCommand = 5;

        ECPublicKey keyAgreement = CryptoUtil.getEcdhPubkey("platform_pin_key");
        if (keyAgreement == null) {
            Logger2.error("ClientPin", "getPinToken failed by get ECDH key failed!");
            throw new WebAuthnException((byte) 56);
        }

        // Drop the leading sign byte, or left-pad with zeros, so each coordinate is 32 bytes.
        byte[] kaX = keyAgreement.getW().getAffineX().toByteArray();
        // BigInteger.toByteArray may add a sign byte or drop leading zeros. A 33-byte array is
        // copied from offset 1 into all 32 bytes, while a 31-byte array lands at offset 1 and
        // leaves byte 0 zero.
        if (kaX.length != 32) {
            byte[] src = kaX;
            System.arraycopy(src, Math.max(0, src.length - 32), kaX = new byte[32], Math.max(0, 32 - src.length), Math.min(32, src.length));
        }
        byte[] kaY = keyAgreement.getW().getAffineY().toByteArray();
        if (kaY.length != 32) {
            byte[] src = kaY;
            System.arraycopy(src, Math.max(0, src.length - 32), kaY = new byte[32], Math.max(0, 32 - src.length), Math.min(32, src.length));
        }

        authenticatorInfo3.keyAgreement = new CoseKey2(CoseAlgorithm.ECDH, kaX,
                kaY);
        Logger2.info("ClientPin", "getPinToken set keyAgreement success");

        try {
            // The PIN is hashed with SHA-256 and cut to its first 16 bytes, the only length
            // encryptPinHash accepts.
            byte[] pinHashEnc = sha256Truncated(pinBytes, 16);
            authenticatorInfo3.pinHashEnc = encryptPinHash(sharedSecret, pinHashEnc);
            Logger2.info("ClientPin", "getPinToken set pinHashEnc success");
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("ClientPin", "getPinToken failed by encrypt");
            throw new WebAuthnException((byte) 56);
        }

        AuthenticatorResponse response = sendRequest(authenticatorInfo3);
        Logger2.info("ClientPin", "getPinTokenResponse: " + response.status);
        switch (response.status) {
            case 0:
                byte[] pinTokenEnc = response.pinToken;
                try {
                    pinToken = CryptoUtil.aesDecryptCbc(sharedSecret, pinTokenEnc, new byte[16]);
                    Logger2.info("ClientPin", "getPinToken end");
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.debug("ClientPin", "getPinToken failed by decrypt!");
                    throw new WebAuthnException((byte) 56);
                }
            case 49:
                Logger2.warn("ClientPin", "getPinToken pin invalid");
                throw new WebAuthnException((byte) 49);
            case 50:
                Logger2.warn("ClientPin", "getPinToken pin blocked");
                throw new WebAuthnException((byte) 50);
            default:
                throw new WebAuthnException(response.status);
        }
    }

    /**
     * Sends sub-command 2 to fetch the authenticator's key agreement key, asks CryptoUtil for an
     * ECDH pair under platform_pin_key, and derives the secret from both. A reply without a key
     * throws code 16, and the other missing pieces throw 56. If the final SHA-256 throws, the
     * exception is only printed and sharedSecret keeps its earlier value.
     */
    public void getSharedSecret() throws WebAuthnException {
        Logger2.info("ClientPin", "getSharedSecret start");
        AuthenticatorInfo3 authenticatorInfo3 = new AuthenticatorInfo3();
        authenticatorInfo3.pinProtocol = 1;
        authenticatorInfo3.subCommand = 2;
        authenticatorInfo3.flagOne = true;

        AuthenticatorResponse response = sendRequest(authenticatorInfo3);
        CoseKey responseKey = response.keyAgreement;
        if (responseKey == null) {
            throw new WebAuthnException((byte) 16);
        }
        PublicKey aG = responseKey.toPublicKey();
        if (aG == null) {
            Logger2.error("ClientPin", "aG is null!");
            throw new WebAuthnException((byte) 56);
        }
        Logger2.debug("ClientPin", "aG:" + ByteUtils.toHexString(aG.getEncoded()));

        boolean status = CryptoUtil.generateEcdhKeyPair("platform_pin_key");

        if (!status) {
            Logger2.error("ClientPin", "getSharedSecret failed by gen ecdh failed");
            throw new WebAuthnException((byte) 56);
        }
        byte[] secret = CryptoUtil.genEcdhSecret("platform_pin_key",
                aG);
        if (secret == null) {
            Logger2.error("ClientPin", "getSharedSecret failed by gen secret failed");
            throw new WebAuthnException((byte) 56);
        }
        try {
            this.sharedSecret = CryptoUtil.sha256(secret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger2.info("ClientPin", "getSharedSecret end");
    }

    /**
     * Computes HMAC-SHA-256 and copies its first sz bytes into a 16-byte array; the only caller
     * passes 16, so the whole array is filled.
     */
    public final byte[] computeHmac(byte[] key, byte[] msgSign, int sz)
            throws InvalidKeyException, NoSuchAlgorithmException {

        byte[] result = CryptoUtil.hmacSha256(key, msgSign);
        if (result.length < 16) {
            throw new IllegalArgumentException("hmac failed");
        }
        byte[] hmac = new byte[16];
        System.arraycopy(result, 0, hmac, 0, sz);
        return hmac;
    }

    /**
     * Same truncation for SHA-256: with sz 16 the result is the first half of the 32-byte digest.
     */
    public final byte[] sha256Truncated(byte[] pin, int sz) throws NoSuchAlgorithmException {
        byte[] result = CryptoUtil.sha256(pin);
        if (result.length < 16) {
            throw new IllegalArgumentException("sha256 failed");
        }
        byte[] sha256 = new byte[16];
        System.arraycopy(result, 0, sha256, 0, sz);
        return sha256;
    }

    /**
     * Returns null for a null PIN, one under 4 characters, or one over 255 bytes in the platform
     * default charset. The lower bound counts characters and the upper bound counts bytes.
     */
    public final byte[] encodePin(String pin) {
        if (pin == null || pin.length() < 4) {
            Logger2.error("ClientPin", "valid pin failed by <4");
            return null;
        } else {
            byte[] pinBytes = pin.getBytes();
            if (pinBytes.length > 255) {
                Logger2.error("ClientPin", "valid pin failed by > 255");
                return null;
            }
            return pinBytes;
        }
    }
}
