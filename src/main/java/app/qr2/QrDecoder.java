/*
 * Serves the side that scans the code. decodeUri takes the first path segment of a FIDO URI,
 * converts its digits to bytes and parses the CBOR payload into the inherited fields. The calls
 * must come in order: decodeUri to set qrKey, then initRandomFields, then getBleServiceData, which
 * calls buildPlaintext. The resulting 20-byte advert is the AES-ECB ciphertext of a 16-byte
 * plaintext followed by a 4-byte HMAC-SHA256 tag. QrEncoder.setBleServiceData verifies and
 * decrypts it with the same derived keys.
 */
package app.qr2;

import android.net.Uri;
import android.util.Log;

import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.Logger2;

import app.noise.crypto.Hkdf;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public class QrDecoder extends QrContents {

    public boolean decodeUri(Uri qrUri) {
        Logger2.info("QrDataDecode", "decode");
        boolean isSuccess = false;

        // The scheme match ignores case, so fido and FIDO are both accepted; a null URI fails
        // before any parsing.
        if (null == qrUri || !"FIDO".equalsIgnoreCase(qrUri.getScheme())) {
            String err = "decode failed by qrUri or scheme error";
            Logger2.warn("QrDataDecode", err);
            return isSuccess;
        }

        List<String> pathList = qrUri.getPathSegments();

        if (null == pathList || pathList.isEmpty()) {
            String err = "decode failed by qrUri path error";
            Logger2.warn("QrDataDecode", err);
            return isSuccess;
        }

        // Only the first path segment is read; later segments are ignored.
        String pathData = pathList.get(0);
        byte[] qrContentsBytes = digitsToBytes(pathData);

        isSuccess = parseQrContents(qrContentsBytes);
        Logger2.info("QrDataDecode", "decode isSuccess=" + isSuccess);
        return isSuccess;
    }

    /**
     * Keys come from 64 HKDF bytes of qrKey with info 1: bytes 0-31 for AES and 32-63 for HMAC,
     * the same split QrEncoder uses.
     */
    public byte[] getBleServiceData() {
        byte[] info = ByteUtils.intToBytes(0x1);
        byte[] eidKeys = Hkdf.hkdf(qrKey, info, 64);

        byte[] encryptKey = Arrays.copyOfRange(eidKeys, 0, 32);

        byte[] integrityKey = Arrays.copyOfRange(eidKeys, 32, eidKeys.length);

        byte[] plaintext = buildPlaintext();

        byte[] encryptText = null;
        try {
            encryptText = CryptoUtil.aesEncryptEcb(encryptKey, plaintext);
            Logger2.debug("QrDataDecode", "getBleServiceData encryptText:"
                + ByteUtils.toHex(encryptText));
        } catch (Exception aesException) {
            Logger2.error("QrDataDecode", "getBleServiceData Exception", aesException);
            return null;
        }

        // The tag is the first 4 bytes of HMAC-SHA256 over the ciphertext, not over the plaintext.
        byte[] integrityText = new byte[4];
        try {
            byte[] integrityHmac = CryptoUtil.hmacSha256(integrityKey, encryptText);
            System.arraycopy(integrityHmac, 0, integrityText, 0, 4);
            Log.i("QrDataDecode", "getBleServiceData integrityText:" + ByteUtils.toHex(integrityText) + " integrityFullText:" + ByteUtils.toHex(integrityHmac));
        } catch (Exception hMacException) {
            Logger2.error("QrDataDecode", "getBleServiceData Exception", hMacException);
            return null;
        }

        // 20 bytes hold exactly one 16-byte ciphertext block plus the tag; a longer ciphertext
        // would overflow this buffer outside both try blocks.
        ByteBuffer byteBuffer = ByteBuffer.allocate(20);
        byteBuffer.put(encryptText);
        byteBuffer.put(integrityText);
        byte[] result = byteBuffer.array();
        Logger2.debug("QrDataDecode", "getBleServiceData result:" + ByteUtils.toHex(result));
        return result;
    }

    /**
     * Draws a fresh 10-byte prefix and 3-byte nonce on each call and keeps the caller's array as
     * the tail. The tail should be the 2-byte domain id that the receiver passes to decodeDomain.
     */
    public void initRandomFields(byte[] bytes14_15) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] prefixRandoms = new byte[10];
        this.blePrefix = prefixRandoms;
        secureRandom.nextBytes(prefixRandoms);
        byte[] nonceRandoms = new byte[3];
        this.bleNonce = nonceRandoms;
        secureRandom.nextBytes(nonceRandoms);

        this.bleTail = bytes14_15;
    }

    /**
     * Lays out 0x00, prefix, nonce and tail in exactly 16 bytes, so initRandomFields must run
     * first. A tail longer than 2 bytes overflows the buffer, and a shorter one leaves trailing
     * zeros.
     */
    public final byte[] buildPlaintext() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(16);
        byteBuffer.put((byte) 0x0);
        byteBuffer.put(blePrefix);
        byteBuffer.put(bleNonce);
        byteBuffer.put(bleTail);
        this.blePlaintext = byteBuffer.array();
        return this.blePlaintext;
    }
}
