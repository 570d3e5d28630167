/*
 * Encrypts and decrypts byte blobs with AES-CBC and HMAC-SHA256, where the MAC is computed over
 * the ciphertext. Both keys are SHA-256 digests of a seed list: a random 100-byte key kept
 * Base64-encoded in an app-private .dat file named after the given path, a fixed label, and a
 * caller-supplied salt. "enc" is appended for the cipher key, then "hmac" is appended as well for
 * the MAC key. The file key is read or created on first use and then cached in keyBytes. Output is
 * laid out as hmac(32) | iv(16) | ciphertext, and decryptData checks the HMAC before it decrypts;
 * failures surface as ASMException FAILURE.
 */
package com.dorrotro.android.fido.asm.implementation.asmcore;

import android.content.Context;
import android.util.Base64;

import com.dorrotro.android.fido.asm.sdk.asmcore.IDBCryptoModule;
import com.dorrotro.android.fido.asm.sdk.exception.ASMError;
import com.dorrotro.android.fido.asm.sdk.exception.ASMException;
import com.dorrotro.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DBCryptoModule implements IDBCryptoModule {
    private final static String TAG = DBCryptoModule.class.getSimpleName();
    private String mFilePath = null;

    private byte[] keyBytes = null;

    public boolean mIsDebugMode = false;

    private Context mContext = null;

    public DBCryptoModule(String filePath, Context context) {
        mFilePath = filePath;
        mContext = context;
    }

    @Override
    public byte[] encryptData(byte[] data, byte[] applicationSalt) throws ASMException {

        // Only null is rejected; an empty array still encrypts, to one 16-byte padding block.
        if (data == null) {
            throw new ASMException(ASMError.Error.FAILURE,
                    "encryptData: Invalid argument");
        }

        byte[] encData = null;

        try {

            ArrayList<byte[]> msgList = getSeedList(applicationSalt);

            // msgList is mutated in place, so the cipher key hashes [dbKey, label, salt, "enc"]
            // and the MAC key below hashes [dbKey, label, salt, "enc", "hmac"]; decryptData must
            // follow the same order.
            msgList.add(new String("enc").getBytes());
            byte[] enc_key = KDFWithSHA256(msgList);

            msgList.add(new String("hmac").getBytes());
            byte[] hmac_key = KDFWithSHA256(msgList);

            // A fresh 16-byte IV, the AES block size, is drawn on each call, so equal plaintexts
            // give different outputs.
            byte[] iv = getRand(16);
            byte[] cipher_text = processAESCipher(data, enc_key, Cipher.ENCRYPT_MODE,
                    iv);

            // The MAC covers the ciphertext only, not the IV.
            byte[] integrity = hmacSha256(hmac_key, cipher_text);

            // layout: hmac (32) | iv (16) | ciphertext
            ByteArrayOutputStream bos = null;
            // bos starts null and is created by the first call; for a 20-byte input, padding gives
            // 32 bytes of ciphertext, so the output is 32+16+32 = 80 bytes.
            bos = bytesToStream(integrity, bos);
            bos = bytesToStream(iv, bos);
            bos = bytesToStream(cipher_text, bos);

            encData = bos.toByteArray();

        } catch (IOException e) {
            // IOException here comes from reading or creating the key file in getKey.
            Logger.e(TAG, e);
            Logger.e(TAG, "encryptData. Failed to get DB Key");
            throw new ASMException(ASMError.Error.FAILURE,
                    "encryptData. Failed to get DB Key");
        } catch (Exception e) {
            Logger.e(TAG, e);
            throw new ASMException(ASMError.Error.FAILURE, e.getMessage());
        }

        return encData;

    }

    @Override
    public byte[] decryptData(byte[] cipherText, byte[] authenticateUserSalt) throws ASMException {

        // The input must exceed the 48 header bytes; an 80-byte input splits into 32 (hmac), 16
        // (iv) and 32 (ciphertext).
        if (cipherText == null || cipherText.length <= 32 + 16) {
            throw new ASMException(ASMError.Error.FAILURE,
                    "decryptData: Invalid argument");
        }

        byte[] decryptedData = null;

        try {

            ArrayList<byte[]> msgList = getSeedList(authenticateUserSalt);

            // The keys are derived exactly as in encryptData; any change to the seed order or the
            // labels makes stored data undecryptable.
            msgList.add(new String("enc").getBytes());
            byte[] enc_key = KDFWithSHA256(msgList);

            msgList.add(new String("hmac").getBytes());
            byte[] hmac_key = KDFWithSHA256(msgList);

            byte[] hmac1 = copyArray(cipherText, 0, 32);
            byte[] iv = copyArray(cipherText, 32, 16);
            byte[] cipher = copyArray(cipherText, 32 + 16, cipherText.length - 32
                    - 16);

            byte[] hmac2 = hmacSha256(hmac_key, cipher);
            // A wrong salt, a different key file or changed bytes all land here; the generic catch
            // below rewraps this with the same message.
            if (!Arrays.equals(hmac1, hmac2)) {
                throw new ASMException(ASMError.Error.FAILURE, "Corrupted ciphertext");
            }

            decryptedData = processAESCipher(cipher, enc_key,
                    Cipher.DECRYPT_MODE, iv);

        } catch (IOException e) {
            Logger.e(TAG, e);
            Logger.e(TAG, "encryptData. Failed to get DB Key");
            throw new ASMException(ASMError.Error.FAILURE,
                    "encryptData. Failed to get DB Key");
        } catch (Exception e) {
            Logger.e(TAG, e);
            throw new ASMException(ASMError.Error.FAILURE, e.getMessage());
        }

        return decryptedData;

    }

    /**
     * Writes the source bytes one at a time; a null source returns the stream untouched, even if
     * it is still null.
     */
    public static ByteArrayOutputStream bytesToStream(byte[] source,
                                                      ByteArrayOutputStream stream) {
        if (source == null) {
            return stream;
        }
        if (stream == null) {
            stream = new ByteArrayOutputStream();
        }

        for (int i = 0; i < source.length; i++) {
            stream.write(source[i]);
        }

        return stream;
    }

    /**
     * Throws if start+length runs past src; the length check in decryptData keeps the split inside
     * the bounds.
     */
    private static byte[] copyArray(byte[] src, int start, int length) {
        byte[] retVal = new byte[length];

        System.arraycopy(src, start, retVal, 0, length);

        return retVal;
    }

    private static byte[] getRand(int length) {
        byte[] iv = new byte[length];

        SecureRandom random;
        random = new SecureRandom();
        random.nextBytes(iv);
        return iv;

    }

    /**
     * JCE lookup and key errors are rewrapped as ASMException FAILURE with the original message.
     */
    private static byte[] hmacSha256(byte[] key, byte[] data)
            throws ASMException {
        Mac hmac;

        Logger.i(TAG, "hmacSha256");
        try {
            hmac = Mac.getInstance("HmacSHA256");

            hmac.init(new SecretKeySpec(key, hmac.getAlgorithm()));

            return hmac.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            throw new ASMException(ASMError.Error.FAILURE, e.getMessage());
        } catch (InvalidKeyException e) {
            throw new ASMException(ASMError.Error.FAILURE, e.getMessage());
        }

    }

    private byte[] processAESCipher(byte[] value, byte[] key, int mode, byte[] iv)
            throws Exception {
        if (key == null || value == null || iv == null) throw new Exception(
                "Invalid argument");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is always a 32-byte SHA-256 digest, so this is AES-256.
        SecretKeySpec skeySpec = new SecretKeySpec(key, 0, key.length, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(mode, skeySpec, ivParameterSpec);
        // When decrypting, a padding mismatch throws here and reaches the caller's generic catch.
        byte[] decrypted = cipher.doFinal(value);

        return decrypted;
    }

    private ArrayList<byte[]> getSeedList(byte[] applicationSalt)
            throws IOException {
        // fixed 26-letter string built from i*i mod 26
        char[] a = new char[26];
        for (int i = 0; i < a.length; i++) {
            // The multiplication and the modulo bind before the addition, so every char falls in
            // 'a'..'z'.
            a[i] = (char) (97 + i * i % 26);
        }

        ArrayList<byte[]> msgList = new ArrayList<byte[]>();
        // getKey may create and persist a new file key on first use.
        byte[] db_key = getKey();
        msgList.add(db_key);
        msgList.add(("android_id" + (new String(a))).getBytes());
        // A null salt is kept in the list and skipped by KDFWithSHA256, giving the same digest as
        // leaving it out.
        msgList.add(applicationSalt);
        return msgList;
    }

    private byte[] KDFWithSHA256(ArrayList<byte[]> msgList)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        // Hashes the non-null entries in list order as one continuous input.
        for (byte[] m : msgList) {
            if (m != null)
                md.update(m);
        }
        byte[] retval = md.digest();

        return retval;
    }

    /**
     * An existing file is Base64-decoded and returned; otherwise 100 random bytes are
     * Base64-encoded (NO_WRAP) into app-private storage and the raw bytes are returned, so both
     * paths yield the raw key.
     */
    public byte[] createDatFilesWithKeys(String fileName) throws IOException {
        Logger.i(TAG, "TMCore :: createDatFilesWithKeys");

        // getFilesDir is the same directory that openFileOutput writes to, so the exists check
        // sees the file written below.
        File fTmp = new File(mContext.getFilesDir(), fileName);

        if (fTmp.exists()) {
            FileInputStream fin = new FileInputStream(fTmp);
            byte[] encodedBytes = new byte[(int) fTmp.length()];
            fin.read(encodedBytes);
            fin.close();

            return Base64.decode(encodedBytes, Base64.NO_WRAP);
        } else {
            byte[] bytes = getRandomKey();
            FileOutputStream fos = null;
            fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            byte[] encodedBytes = Base64.encode(bytes, Base64.NO_WRAP);
            fos.write(encodedBytes);
            fos.close();

            return bytes;

        }
    }

    /**
     * The file name is the last path segment plus ".dat", for example "/data/x/asm.db" gives
     * "asm.db.dat"; after the first load the key comes from keyBytes without touching the file.
     */
    public byte[] getKey() throws IOException {
        Logger.i(TAG, "DBCryptoModule :: getKey");
        byte[] key = keyBytes;
        if (key == null) {
            key = createDatFilesWithKeys(extractFileName(mFilePath) + ".dat");
            keyBytes = key;
        }
        return key;
    }

    private String extractFileName(String filepath) {
        String tmp = filepath;

        // A null path returns null, which string concatenation in getKey turns into "null.dat".
        if (filepath != null && filepath.contains(File.separator)) {
            tmp = filepath.substring(filepath.lastIndexOf(File.separator) + 1);
        }
        return tmp;
    }

    private boolean isDebugMode() {

        if (mIsDebugMode) {
            Logger.w(TAG, "Debug Mode");
            return true;
        }

        return false;
    }

    /**
     * These 100 bytes serve only as hash input in getSeedList, never directly as the AES or HMAC
     * key.
     */
    public byte[] getRandomKey() {
        Logger.i(TAG, "TMCore :: getRandomKey");
        byte[] keyBytes = new byte[100];

        SecureRandom sr = new SecureRandom();
        sr.nextBytes(keyBytes);

        return keyBytes;
    }
}
