/*
 * Holds the post-handshake AES-GCM channel state that both handshake roles share. Subclasses fill
 * handshakeState and the two traffic keys, and only then does isReady turn true. decrypt always
 * uses trafficKey1 and encrypt always uses trafficKey2, each with its own counter that forms the
 * nonce, so each side must put its read key in trafficKey1. Plaintexts are padded to 32-byte
 * blocks, and the last byte holds the pad length.
 */
package cable.protocol;

import app.noise.crypto.SymmetricState;
import app.util.ByteUtils;
import app.util.Logger2;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class HybridCrypto {

    public SymmetricState handshakeState = null;
    public byte[] trafficKey1 = null;
    public byte[] trafficKey2 = null;

    public byte[] handshake = null;

    /**
     * Per-direction counters start at zero and advance once per call, even when the cipher step
     * fails, so both ends must process frames in the same order.
     */
    public int writeCounter = 0;
    public int readCounter = 0;


    public boolean isReady(){
        return null != handshakeState && null != trafficKey1 && null != trafficKey2;
    }

    public byte[] decrypt(byte[] payload){
        Logger2.info("HybridCrypto", "decrypt:" + ByteUtils.toHex(payload));

        byte[] iv = new byte[12];
        //last 32 bit is counter
        byte[] counterBytes = ByteUtils.counterBytes(readCounter);
        // The nonce is eight zero bytes followed by the four counter bytes, and readCounter moves
        // on right after, so the next frame uses the next value.
        System.arraycopy(counterBytes, 0, iv, 8, 4);
        Logger2.info("HybridCrypto", "decrypt readCounter=" + readCounter + " counterBytes:" + ByteUtils.toHex(counterBytes));
        readCounter++;

        final SecretKeySpec secret = new SecretKeySpec(trafficKey1, "AES");
        // With a 128-bit tag the payload must be the padded plaintext plus 16 tag bytes; the empty
        // AAD matches encrypt.
        AlgorithmParameterSpec params = new GCMParameterSpec(128, iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secret, params);
            byte[] aad = new byte[0];
            cipher.updateAAD(aad);
            byte[] paddedPlainText = cipher.doFinal(payload);
            Logger2.info("HybridCrypto", "decrypt paddedPlainText:" + ByteUtils.toHex(paddedPlainText));

            //remove padding
            if(paddedPlainText.length == 0){
                Logger2.warn("HybridCrypto", "decrypt empty plaintext");
                return null;
            }
            // Read last byte of last word
            int paddingSize = paddedPlainText[paddedPlainText.length - 1] & 0xFF;
            // Calculate actual message length and check the padding size
            // fits inside the plaintext
            int messageSize = paddedPlainText.length - paddingSize - 1;
            if(messageSize < 0){
                Logger2.warn("HybridCrypto", "decrypt invalid padding size:" + paddingSize);
                return null;
            }
            byte[] plainText = new byte[messageSize];
            System.arraycopy(paddedPlainText, 0, plainText, 0, messageSize);
            //filter padding data
            Logger2.info("HybridCrypto", "decrypt plainText:" + ByteUtils.toHex(plainText));
            return plainText;
        } catch (Exception ex) {
            Logger2.error("HybridCrypto", "decrypt Exception", ex);
            //BadPaddingException, IllegalBlockSizeException,NoSuchAlgorithmException,NoSuchPaddingException,InvalidKeyException
        }
        return null;
    }

    public byte[] encrypt(byte[] cborPayload){
        Logger2.info("HybridCrypto", "encrypt:" + ByteUtils.toHex(cborPayload));

        // padding to 32-byte blocks:
        int cborLen = cborPayload.length;
        // padLen runs from 1 to 32, so there is always room for the length byte. For example, 40
        // bytes give 40 % 32 = 8 and padLen 24, making a 64-byte buffer ending in 23, while 64
        // bytes give padLen 32 and a 96-byte buffer ending in 31. The zero-filled array supplies
        // the rest of the padding.
        int padLen = 32 - (cborLen % 32);
        byte[] paddedCborPayload = new byte[cborLen + padLen];
        System.arraycopy(cborPayload, 0, paddedCborPayload, 0, cborPayload.length);
        paddedCborPayload[paddedCborPayload.length - 1] = (byte)(padLen - 1);

        byte[] iv = new byte[12];
        //last 32 bit is counter
        System.arraycopy(ByteUtils.counterBytes(writeCounter), 0, iv, 8, 4);
        writeCounter++;

        final SecretKeySpec secret = new SecretKeySpec(trafficKey2, "AES");
        AlgorithmParameterSpec params = new GCMParameterSpec(128, iv);

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secret, params);
            byte[] aad = new byte[0];
            cipher.updateAAD(aad);
            byte[] ciphertext = cipher.doFinal(paddedCborPayload);
            Logger2.info("HybridCrypto", "encrypt ciphertext:" + ByteUtils.toHex(ciphertext));
            return ciphertext;
        } catch (Exception e) {
            //BadPaddingException, IllegalBlockSizeException,NoSuchAlgorithmException,NoSuchPaddingException,InvalidKeyException
            Logger2.error("HybridCrypto", "encrypt Exception", e);
        }
        return null;
    }
}
