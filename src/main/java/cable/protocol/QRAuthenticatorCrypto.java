/*
 * Runs the responder side of the handshake from keys decoded from QR data and derives the channel
 * keys. handleHandshake first derives a PSK and parses the initiator's request, which creates
 * handshakeState. It then builds the reply and splits the state into traffic keys. The transcript
 * steps must keep the same order as startHandshake and processHandshakeResponse in
 * QRInitiatedCrypto, or the tags fail to verify. Null is returned when a key cannot be decoded or
 * the request is rejected.
 */
package cable.protocol;

import app.noise.crypto.Hkdf;
import app.noise.crypto.SymmetricState;
import app.noise.crypto.X962Codec;
import app.qr2.QrDecoder;
import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.Logger2;

import java.security.interfaces.ECPublicKey;

public class QRAuthenticatorCrypto extends HybridCrypto {

    public final QrDecoder keys;

    public QRAuthenticatorCrypto(QrDecoder keys){
        super();
        this.keys = keys;
    }

    /**
     * Parse peer handshake and output own handshake response
     * @return self handshake response
     */
    public byte[] handleHandshake(byte[] peerHandshake){
        Logger2.debug("QRAuthenticatorCrypto", "onHandshake msg:" + ByteUtils.toHex(peerHandshake));
        // The 32-byte PSK comes from HKDF over the BLE plaintext and the QR key with label value
        // 3; the initiator runs the same derivation in startHandshake.
        byte[] psk = Hkdf.hkdfWithSalt(keys.getBlePlaintext(), keys.getQrKey(), ByteUtils.labelBytes(3), 32);
        Logger2.debug("QRAuthenticatorCrypto", "onHandshake psk derived");
        // The identity public key from the QR data is mixed into the transcript and later used in
        // the second ECDH.
        ECPublicKey identityKey = X962Codec.fromX962Bytes(keys.getPublicKey());
        if(null == identityKey){
            Logger2.warn("QRAuthenticatorCrypto", "onHandshake failed by identityKey parse:" + ByteUtils.toHex(keys.getPublicKey()));
            return null;
        }
        byte[] peerRequest = parseHandshakeRequest(peerHandshake, psk, identityKey);
        if(null == peerRequest){
            Logger2.warn("QRAuthenticatorCrypto", "onHandshake parseHandshakeRequest failed!");
            return null;
        }
        //client ephemeral public key
        ECPublicKey peerKey = X962Codec.fromX962Bytes(peerRequest);
        if(null == peerKey){
            Logger2.warn("QRAuthenticatorCrypto", "onHandshake parse peer key failed:" + ByteUtils.toHex(peerRequest));
            return null;
        }

        byte[] handshakeResponse = buildHandshakeResponse(peerKey, identityKey);

        // split must follow buildHandshakeResponse, which mixes the last keys. split[0] becomes
        // the read key and split[1] the write key, the reverse of the initiator's assignment, so
        // each side decrypts what the other encrypts.
        byte[][] trafficKeys = handshakeState.split();
        trafficKey1 = trafficKeys[0];
        trafficKey2 = trafficKeys[1];

        Logger2.info("QRAuthenticatorCrypto", "onHandshake traffic keys derived");

        // The handshake hash covering both messages is kept in the inherited handshake field.
        handshake = handshakeState.getHandshakeHash();
        Logger2.info("QRAuthenticatorCrypto", "onHandshake handshake:" + ByteUtils.toHex(handshake));


        return handshakeResponse;
    }
    private byte[] buildHandshakeResponse(ECPublicKey peerKey, ECPublicKey identityKey) {
        Logger2.debug("QRAuthenticatorCrypto", "packageHandshakeResponse");
        //generate self key pair
        String alias = "cable";
        // A fresh ephemeral pair is stored under the fixed alias "cable", and both ECDH calls
        // below refer to it by that alias.
        CryptoUtil.generateEcdhKeyPair(alias);

        //construct response
        ECPublicKey selfEphemeralPublicKey = CryptoUtil.getEcdhPubkey(alias);
        if(null == selfEphemeralPublicKey){
            Logger2.warn("QRAuthenticatorCrypto", "packageHandshakeResponse failed by getECDHPubkey");
            return null;
        }
        byte[] selfEphemeralKeyBytes = X962Codec.toUncompressedBytes(selfEphemeralPublicKey);
        if(null == selfEphemeralKeyBytes){
            Logger2.warn("QRAuthenticatorCrypto", "packageHandshakeResponse failed by selfEphemeralKeyBytes is null");
            return null;
        }
        Logger2.info("QRAuthenticatorCrypto", "packageHandshakeResponse selfEphemeralKeyBytes:" + ByteUtils.toHex(selfEphemeralKeyBytes));
        // The own ephemeral point is hashed and mixed as a key before any ECDH, as the initiator
        // does with this point in processHandshakeResponse.
        handshakeState.mixHash(selfEphemeralKeyBytes);
        handshakeState.mixKey(selfEphemeralKeyBytes);

        // First ECDH: own ephemeral key with the peer's ephemeral key; the initiator computes the
        // same value as ecdhKey1.
        byte[] secret = CryptoUtil.genEcdhSecret(alias, peerKey);
        Logger2.info("QRAuthenticatorCrypto", "packageHandshakeResponse secret derived");
        handshakeState.mixKey(secret);

        //second hop, use authenticator identity key
        byte[] secret2 = CryptoUtil.genEcdhSecret(alias, identityKey);
        Logger2.info("QRAuthenticatorCrypto", "packageHandshakeResponse secret2 derived");
        handshakeState.mixKey(secret2);

        // The empty-payload ciphertext must decrypt to zero bytes on the initiator side.
        byte[] ciphertext = handshakeState.encryptAndHash(null);
        Logger2.info("QRAuthenticatorCrypto", "packageHandshakeResponse ciphertext:" + ByteUtils.toHex(ciphertext));
        // The reply is the 65-byte ephemeral point followed by that ciphertext, the same layout as
        // the request.
        byte[] response = new byte[selfEphemeralKeyBytes.length + ciphertext.length];

        System.arraycopy(selfEphemeralKeyBytes, 0, response, 0, selfEphemeralKeyBytes.length);
        System.arraycopy(ciphertext, 0, response, selfEphemeralKeyBytes.length, ciphertext.length);

        Logger2.info("QRAuthenticatorCrypto", "packageHandshakeResponse response:" + ByteUtils.toHex(response));
        return response;
    }
    /**
     * parse handshake request(from initiator) by noise, and output peer_public_key
     *
     * @param request handshake request from the initiator
     * @param psk shared pre-constructed shared key
     * @param identityKey authenticator identity key
     * @return peer ephemeral public key bytes
     */
    private byte[] parseHandshakeRequest(byte[] request, byte[] psk, ECPublicKey identityKey) {
        Logger2.info("QRAuthenticatorCrypto", "parseHandshakeRequest re_quest:" + ByteUtils.toHex(request));
        // Fewer than 65 bytes cannot hold the uncompressed ephemeral point; the bytes after it are
        // the ciphertext.
        if(null == request || request.length < 65){
            Logger2.warn("QRAuthenticatorCrypto", "parseHandshakeRequest request too short");
            return null;
        }

        byte[] peerEphemeralKeyBytes = new byte[65];
        System.arraycopy(request, 0, peerEphemeralKeyBytes, 0, 65);

        byte[] cipherText = new byte[request.length - 65];
        System.arraycopy(request, 65, cipherText, 0, cipherText.length);
        Logger2.info("QRAuthenticatorCrypto", "parseHandshakeRequest peerEphemeralKeyBytes:" + ByteUtils.toHex(peerEphemeralKeyBytes) + " cipherText:" + ByteUtils.toHex(cipherText));

        // A new state for each request, so a repeated handshake starts a fresh transcript.
        handshakeState = new SymmetricState(1);
        //the length of prefix is 1
        handshakeState.mixHash(new byte[]{1});
        //mixing peer verification key
        handshakeState.mixHashPoint(identityKey);

        //mixing psk
        handshakeState.mixKeyAndHash(psk);
        //mixing peer ephemeral key
        handshakeState.mixHash(peerEphemeralKeyBytes);
        // Same sequence as startHandshake: prefix byte 1, identity point, PSK, then the peer's
        // ephemeral point hashed and mixed.
        handshakeState.mixKey(peerEphemeralKeyBytes);

        byte[] decrypted = handshakeState.decryptAndHash(cipherText);
        // The request carries no payload, so a failed tag check or any non-empty plaintext rejects
        // it.
        if(decrypted == null || decrypted.length > 0){
            Logger2.warn("QRAuthenticatorCrypto", "parseHandshakeRequest decryptAndHash failed!");
            return null;
        }
        return  peerEphemeralKeyBytes;
    }

}
