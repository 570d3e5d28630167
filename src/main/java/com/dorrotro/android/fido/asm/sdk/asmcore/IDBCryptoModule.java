package com.dorrotro.android.fido.asm.sdk.asmcore;

import com.dorrotro.android.fido.asm.sdk.exception.ASMException;

/**
 * A callback interface for encrypting and decrypting data.
 */
public interface IDBCryptoModule {

    /**
     * Returns the specified data encrypted with the specified key.
     * @param data Data to encrypt
     * @param key Key used for encryption
     * @return Encrypted data
     */
    public byte[] encryptData(byte[] data, byte[] key) throws ASMException;

    /**
     * Returns the specified data decrypted with the specified key.
     * @param data Data to decrypt
     * @param key Key used for decryption
     * @return Decrypted data
     */
    public byte[] decryptData(byte[] data, byte[] key) throws ASMException;
}
