/*
 * Runs the initiator side of the handshake answered by QRAuthenticatorCrypto, using keys held by
 * the QR encoder. startHandshake must come first, because it creates handshakeState and the
 * ephemeral pair under the alias "ecdh_ephemeral_key", and processHandshakeResponse reuses both.
 * The two methods are synchronized on the instance, so they never update this shared state at the
 * same time. On any failure the traffic keys are left unchanged, so isReady stays false after a
 * first failed attempt.
 */
package cable.protocol;

import app.noise.crypto.Hkdf;
import app.noise.crypto.SymmetricState;
import app.noise.crypto.X962Codec;
import app.qr2.QrEncoder;
import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.Logger2;

import java.nio.ByteBuffer;
import java.security.interfaces.ECPublicKey;

public class QRInitiatedCrypto extends HybridCrypto {

    public final QrEncoder keys;

    public QRInitiatedCrypto(QrEncoder keys){
        super();
        this.keys = keys;
    }

    /**
     * Starts the noise handshake as initiator and returns the handshake request.
     */
    public synchronized byte[] startHandshake() {
        Logger2.info("QRInitiatedCrypto", "doHandshake");
        // PSK derivation that mirrors the responder's, with the plain advert data as input.
        byte[] psk = Hkdf.hkdfWithSalt(keys.getPlainAdvertData(), keys.getQrKey(), ByteUtils.labelBytes(3), 32);
        Logger2.info("QRInitiatedCrypto", "doHandshake psk derived");
        ECPublicKey identityKey = keys.getEcdhPublicKey();
        handshakeState = new SymmetricState(1);
        //the length of prefix is 1
        handshakeState.mixHash(new byte[]{1});
        //mixing peer verification key
        handshakeState.mixHashPoint(identityKey);
        //mixing psk
        handshakeState.mixKeyAndHash(psk);

        //generate ephemeral key pair
        String alias = "ecdh_ephemeral_key";
        boolean generateResult = CryptoUtil.generateEcdhKeyPair(alias);
        // Without the pair no request can be built, so null is returned before the ephemeral point
        // is mixed.
        if(!generateResult){
            Logger2.info("QRInitiatedCrypto", "genECDH failed:" + generateResult);
            return null;
        }
        ECPublicKey selfEphemeralPublicKey = CryptoUtil.getEcdhPubkey(alias);
        byte[] ephemeralKeyBytes = X962Codec.toUncompressedBytes(selfEphemeralPublicKey);
        Logger2.info("QRInitiatedCrypto", "doHandshake ephemeralKeyBytes:" + ByteUtils.toHex(ephemeralKeyBytes));
        //mixing ephemeral key
        handshakeState.mixHash(ephemeralKeyBytes);
        handshakeState.mixKey(ephemeralKeyBytes);

        // The empty-payload ciphertext must decrypt to zero bytes at the responder. The request is
        // the 65-byte point followed by it.
        byte[] ciphertext = handshakeState.encryptAndHash(null);
        ByteBuffer handshakeRequestBuffer = ByteBuffer.allocate(ephemeralKeyBytes.length + ciphertext.length);
        handshakeRequestBuffer.put(ephemeralKeyBytes).put(ciphertext);
        return handshakeRequestBuffer.array();
    }

    public synchronized void processHandshakeResponse(byte[] handshakeResponse) {
        Logger2.info("QRInitiatedCrypto", "processHandshakeResponse:"+ ByteUtils.toHex(handshakeResponse));
        // The response must hold at least the 65-byte responder point; the rest is the ciphertext
        // to verify.
        if(null == handshakeResponse || handshakeResponse.length < 65){
            Logger2.warn("QRInitiatedCrypto", "processHandshakeResponse response too short");
            return;
        }

        //65 byte point with x|y
        byte[] peerPointBytes = new byte[65];
        System.arraycopy(handshakeResponse, 0, peerPointBytes, 0 , 65);
        Logger2.info("QRInitiatedCrypto", "processHandshakeResponse peerPointBytes:"+ ByteUtils.toHex(peerPointBytes));
        byte[] cipherText = new byte[handshakeResponse.length - 65];
        System.arraycopy(handshakeResponse, 65, cipherText, 0 , (handshakeResponse.length - 65));

        // The point is mixed before it is validated, in the order the responder used when it mixed
        // its own point ahead of the ECDH steps.
        handshakeState.mixHash(peerPointBytes);
        handshakeState.mixKey(peerPointBytes);

        //must be an valid point
        ECPublicKey peerPublicKey = X962Codec.fromX962Bytes(peerPointBytes);
        if(peerPublicKey == null){
            Logger2.warn("QRInitiatedCrypto", "processHandshakeResponse invalid peer point");
            return;
        }
        // The ECDH pairs mirror the responder: own ephemeral key with its ephemeral key, then the
        // own identity key through deriveSharedKey, in that order.
        byte[] ecdhKey1 = CryptoUtil.genEcdhSecret("ecdh_ephemeral_key", peerPublicKey);
        Logger2.info("QRInitiatedCrypto", "processHandshakeResponse ecdh key1 derived");
        handshakeState.mixKey(ecdhKey1);
        byte[] ecdhKey2 = keys.deriveSharedKey(peerPublicKey);
        Logger2.info("QRInitiatedCrypto", "processHandshakeResponse ecdh key2 derived");
        handshakeState.mixKey(ecdhKey2);

        byte[] plaintext = handshakeState.decryptAndHash(cipherText);
        Logger2.info("QRInitiatedCrypto", "processHandshakeResponse:" + ByteUtils.toHex(plaintext));
        // The ciphertext must decrypt to an empty plaintext; otherwise the traffic keys are not
        // assigned.
        if(plaintext == null || plaintext.length > 0){
            Logger2.warn("QRInitiatedCrypto", "processHandshakeResponse decryptAndHash failed!");
            return;
        }
        byte[][] trafficKeys = handshakeState.split();
        //swap
        trafficKey2 = trafficKeys[0];
        trafficKey1 = trafficKeys[1];

        Logger2.info("QRInitiatedCrypto", "processHandshakeResponse traffic keys derived");

    }


}
