/*
 * Hashes a byte array with SHA-256 and returns the digest as unpadded, unwrapped, URL-safe Base64
 * text, logging the call and the result; null input or a missing SHA-256 provider yields null.
 */
package com.dorrotro.android.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteUtil {

    private static final String TAG = "ByteUtil";
    /**
     * generate hash(sha-256) and base64url
     */
    public static String sha256Encrypt(byte[] text) {
        Logger.d(TAG, "sha256Encrypt");

        String sha256base64String;
        if (text == null) {
            Logger.d(TAG, "sha256Encrypt :null");
            return null;
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(text);

            // A 32-byte digest becomes 43 characters, because padding is dropped and + and /
            // become - and _.
            sha256base64String = Base64.encodeToString(md.digest(),
                    Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        Logger.d(TAG, "sha256Encrypt :" + sha256base64String);

        return sha256base64String;
    }
}
