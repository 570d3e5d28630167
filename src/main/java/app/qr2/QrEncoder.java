/*
 * Serves the side that shows the QR code. Construction generates an ECDH key pair under a fixed
 * alias and a random 16-byte qrKey, encodes both in a CBOR map with keys 0 to 5, and stores the
 * map as a digit string. When the peer's 20-byte BLE advert arrives, setBleServiceData checks its
 * 4-byte tag, decrypts the 16-byte block with keys derived from qrKey and resolves the tunnel
 * domain from the last two bytes. checkBleServiceData performs the tag check alone.
 * deriveSharedKey later combines the same stored key pair with the peer's public key.
 */
package app.qr2;

import app.util.ByteUtils;
import app.util.CryptoUtil;
import app.util.Logger2;

import app.noise.crypto.Hkdf;
import app.noise.crypto.X962Codec;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.SimpleValueType;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;

public class QrEncoder extends QrContents {
    /**
     * Decrypted 16-byte advert plaintext; stays null until setBleServiceData passes the tag check.
     */
    public byte[] plainAdvertData;
    /**
     * Tunnel host name from decodeDomain; set only when setBleServiceData reaches its last step.
     */
    public String domainName;
    /**
     * Null when genQrInitCode fails, since bytesToDigits passes null through.
     */
    public final String encodedQrDigits;

    public QrEncoder(QrOperation operation) {
        // All of the QR setup runs here, so each new QrEncoder makes a new key pair and a new
        // qrKey.
        encodedQrDigits = bytesToDigits(genQrInitCode(operation));
        Logger2.info("QrContentsEncode", "QrContentsEncode");
    }

    /**
     * Same tag check as setBleServiceData but with no decryption and no field changes. eid holds
     * 16 ciphertext bytes and then 4 tag bytes, and qrKey must come from genQrInitCode.
     */
    public boolean checkBleServiceData(byte[] eid) {
        byte[] info = ByteUtils.intToBytes(0x1);
        byte[] eidKeys = Hkdf.hkdf(qrKey, info, 64);
        byte[] integrityKey = Arrays.copyOfRange(eidKeys, 32, eidKeys.length);

        byte[] encryptText = new byte[16];
        ByteUtils.copy(eid, 0, encryptText, 0, 16);
        byte[] integrityTagReceive = new byte[4];
        ByteUtils.copy(eid, 16, integrityTagReceive, 0, 4);

        byte[] integrityTagCal;
        try {
            byte[] integrityTagFullData = CryptoUtil.hmacSha256(integrityKey, encryptText);
            integrityTagCal = new byte[4];
            System.arraycopy(integrityTagFullData, 0, integrityTagCal, 0, 4);
            return java.util.Arrays.equals(integrityTagCal, integrityTagReceive);
        } catch (Exception hMacException) {
            Logger2.error("QrContentsEncode", "checkBleServiceData Exception", hMacException);
            return false;
        }
    }

    /**
     * Uses the local key pair that genQrInitCode generated under this alias, so it must be called
     * after construction.
     */
    public byte[] deriveSharedKey(ECPublicKey peerPublicKey) {
        return CryptoUtil.genEcdhSecret("ecdh_qr_key", peerPublicKey);
    }

    /**
     * Returns the CBOR-encoded map, or null if the key pair cannot be generated or read or the
     * encoding fails. The map keys match the ones parseQrContents reads.
     */
    public final byte[] genQrInitCode(QrOperation operation) {
        Logger2.info("QrContentsEncode", "genQrInitCode op:" + operation);
        Map qrInitInfoMap = new Map();

        if (!CryptoUtil.generateEcdhKeyPair("ecdh_qr_key")) {
            return null;
        }

        ECPublicKey qrPublicKey = CryptoUtil.getEcdhPubkey("ecdh_qr_key");
        if (qrPublicKey == null) {
            return null;
        }

        // Key 0 carries the public key in uncompressed point form.
        byte[] pubKeyBytes = X962Codec.toUncompressedBytes(qrPublicKey);
        Logger2.debug("QrContentsEncode", "encodeQr publicKey:"
            + ByteUtils.toHex(pubKeyBytes));
        qrInitInfoMap.put(new UnsignedInteger(0x0), new ByteString(pubKeyBytes));

        // Writes the inherited qrKey field, which the advert methods later derive their keys from.
        qrKey = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(qrKey);
        qrInitInfoMap.put(new UnsignedInteger(0x1), new ByteString(qrKey));

        // These locals shadow the inherited supportDomains and timestamp fields, so only the map
        // carries these values.
        int supportDomains = knownDomains.length;
        Logger2.debug("QrContentsEncode", "encodeQr supportDomains:" + supportDomains);
        qrInitInfoMap.put(new UnsignedInteger(0x2), new UnsignedInteger(supportDomains));

        // Converts milliseconds to whole seconds, for example 5999 ms to 5.
        long timestamp = System.currentTimeMillis() / 1000;
        Logger2.debug("QrContentsEncode", "encodeQr timestamp:" + timestamp);
        qrInitInfoMap.put(new UnsignedInteger(0x3), new UnsignedInteger(timestamp));

        // supportLink is always sent as false.
        qrInitInfoMap.put(new UnsignedInteger(0x4), new SimpleValue(SimpleValueType.FALSE));

        // With no operation, key 5 is omitted, and a parser leaves its operation field unchanged.
        if (null != operation) {
            qrInitInfoMap.put(new UnsignedInteger(0x5), new UnicodeString(operation.toString()));
        }

        byte[] byteSequence = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CborEncoder cborEncoder = new CborEncoder(outputStream);
        try {
            cborEncoder.encode(qrInitInfoMap);
            byteSequence = outputStream.toByteArray();
            Logger2.info("QrContentsEncode", "genQrInitBytes result length:" + byteSequence.length);
        } catch (CborException e) {
            Logger2.error("QrContentsEncode", "genQrInitCode CborException", e);
            byteSequence = null;
        }

        return byteSequence;
    }

    public byte[] getPlainAdvertData() {
        return plainAdvertData;
    }

    public String getEncodedQrDigits() {
        return encodedQrDigits;
    }

    public ECPublicKey getEcdhPublicKey() {
        return CryptoUtil.getEcdhPubkey("ecdh_qr_key");
    }

    public String getDomainName() {
        return domainName;
    }

    /**
     * Verify and decrypt the data received from the BLE advert.
     *
     * @param eid A 20-byte value containing the encrypted EID and a 4-byte integrity tag.
     * @return true if the integrity tag matches and the data was decrypted
     */
    public boolean setBleServiceData(byte[] eid) {
        // Derives the same 64 bytes of key material as the sender, from qrKey with info 1.
        Logger2.debug("QrContentsEncode", "setBleServiceData:" + ByteUtils.toHex(eid));

        byte[] info = ByteUtils.intToBytes(0x1);
        byte[] eidKeys = Hkdf.hkdf(qrKey, info, 64);

        byte[] encryptKey = Arrays.copyOfRange(eidKeys, 0, 32);

        byte[] integrityKey = Arrays.copyOfRange(eidKeys, 32, eidKeys.length);

        byte[] encryptText = new byte[16];
        ByteUtils.copy(eid, 0, encryptText, 0, 16);
        Logger2.debug("QrContentsEncode", "setBleServiceData encryptText:" + ByteUtils.toHex(encryptText));

        byte[] integrityTagReceive = new byte[4];
        ByteUtils.copy(eid, 16, integrityTagReceive, 0, 4);
        Logger2.debug("QrContentsEncode", "setBleServiceData integrityText:" + ByteUtils.toHex(integrityTagReceive));

        byte[] integrityTagCal;
        try {
            byte[] integrityTagFullData = CryptoUtil.hmacSha256(integrityKey, encryptText);
            integrityTagCal = new byte[4];
            System.arraycopy(integrityTagFullData, 0, integrityTagCal, 0, 4);

            // The tag is checked before decryption, so a mismatch returns with every field
            // untouched.
            if (!java.util.Arrays.equals(integrityTagCal, integrityTagReceive)) {
                Logger2.debug("QrContentsEncode", "setBleServiceData failed by integrity");
                return false;
            }
            // Decryption expects one 16-byte block; the copies below read offsets 1 to 15 and skip
            // byte 0.
            this.plainAdvertData = CryptoUtil.aesDecryptEcb(encryptKey, encryptText);
            this.blePrefix = new byte[10];
            ByteUtils.copy(plainAdvertData, 1, blePrefix, 0, 10);
            this.bleNonce = new byte[3];
            ByteUtils.copy(plainAdvertData, 11, bleNonce, 0, 3);
            this.bleTail = new byte[2];
            ByteUtils.copy(plainAdvertData, 14, bleTail, 0, 2);
            // The last two bytes name the tunnel server. A rejected id returns false but leaves
            // plainAdvertData and the ble fields as already written.
            domainName = decodeDomain(this.bleTail);
        } catch (Exception hMacException) {
            Logger2.error("QrContentsEncode", "setBleServiceData Exception", hMacException);
            return false;
        }

        return true;
    }
}
