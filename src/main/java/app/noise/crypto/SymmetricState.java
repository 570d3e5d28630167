/*
 * Keeps the running handshake hash, chaining key and cipher key of a Noise handshake and derives
 * new keys through the Hkdf helper. mixKey and mixKeyAndHash feed key material through HKDF salted
 * with the chaining key, overwrite that key in place and install a fresh AES-GCM key with the
 * nonce reset to zero. encryptAndHash and decryptAndHash use that key with the current handshake
 * hash as associated data, then fold each ciphertext into the hash. Both peers must therefore make
 * the same calls in the same order to keep matching hashes. split derives two 32-byte keys from
 * the final chaining key.
 */
package app.noise.crypto;

import app.util.Logger2;
import app.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SymmetricState class in Noise protocol.
 */
public class SymmetricState {
	/**
	 * Replaced by a new array on each mixHash, so arrays handed out earlier keep their old value.
	 */
	public byte[] handshakeHash;
	/**
	 * The reference is final but the contents are overwritten by mixKey and mixKeyAndHash.
	 */
	public final byte[] chainingKey;
	public byte[] cipherKey;
	/**
	 * Counts messages under the current cipherKey; it is reset to zero whenever a new key is
	 * derived.
	 */
	public int nonce;

	public SymmetricState(int type) {
		byte[] protocolNameBytes = new byte[0];

		if (type == 1) {
			String protocolName = "Noise_KNpsk0_P256_AESGCM_SHA256";
			protocolNameBytes = protocolName.getBytes(StandardCharsets.UTF_8);
		} else if (type == 2) {
			String protocolName = "Noise_NKpsk0_P256_AESGCM_SHA256";
			protocolNameBytes = protocolName.getBytes(StandardCharsets.UTF_8);
		}

		// Both protocol names are 31 ASCII bytes, so the trailing zero byte gives a 32-byte
		// chaining key, matching the 32 bytes that mixKey and mixKeyAndHash write back into it.
		chainingKey = new byte[protocolNameBytes.length + 1];
		System.arraycopy(protocolNameBytes, 0, chainingKey, 0, protocolNameBytes.length);
		chainingKey[chainingKey.length - 1] = 0x00;

		handshakeHash = Arrays.copyOf(chainingKey, chainingKey.length);
	}

	public byte[] decryptAndHash(byte[] ciphertext) {
		Logger2.debug("Noise", "decryptAndHash ciphertext:" + ByteUtils.toHexString(ciphertext));

		byte[] nonceBytes = new byte[12];
		// Only the first 4 of the 12 nonce bytes carry the counter; the other 8 stay zero.
		System.arraycopy(ByteUtils.intToBytes(nonce), 0, nonceBytes, 0, 4);
		// The counter advances before decryption, so a failed decryption still consumes a nonce.
		nonce++;

		SecretKeySpec _secret_key = new javax.crypto.spec.SecretKeySpec(cipherKey, "AES");
		GCMParameterSpec _gcmSpec = new GCMParameterSpec(128, nonceBytes);

		try {
			Logger2.debug("Noise", "decryptAndHash ciphertext:" + ByteUtils.toHexString(ciphertext));
			Logger2.debug("Noise", "decryptAndHash nonce:" + ByteUtils.toHexString(nonceBytes) + " h:" + ByteUtils.toHexString(handshakeHash));
			Cipher decrypter = Cipher.getInstance("AES/GCM/NoPadding");
			decrypter.init(Cipher.DECRYPT_MODE, _secret_key, _gcmSpec);
			// The hash is read as associated data before mixHash updates it, so the peer must have
			// held the same hash when it encrypted.
			decrypter.updateAAD(handshakeHash);
			byte[] plaintext = decrypter.doFinal(ciphertext);
			mixHash(ciphertext);
			Logger2.debug("Noise", "decryptAndHash plaintext:" + ByteUtils.toHexString(plaintext));
			return plaintext;
		} catch (Exception e) {
			e.printStackTrace();
			// On a failed tag check nothing is mixed into the hash and the caller gets null.
			return null;
		}
	}

	public byte[] encryptAndHash(byte[] plaintext) {

		byte[] nonce_bs = new byte[12];
		System.arraycopy(ByteUtils.intToBytes(nonce), 0, nonce_bs, 0, 4);

		nonce++;

		SecretKeySpec _secret_key = new javax.crypto.spec.SecretKeySpec(cipherKey, "AES");
		GCMParameterSpec _gcmSpec = new GCMParameterSpec(128, nonce_bs);

		try {

			Logger2.debug("Noise", "encryptAndHash plaintext:" + ByteUtils.toHexString(plaintext));
			Logger2.debug("Noise", "encryptAndHash nonce:" + ByteUtils.toHexString(nonce_bs) + " h:" + ByteUtils.toHexString(handshakeHash));
			Cipher encrypter = Cipher.getInstance("AES/GCM/NoPadding");
			encrypter.init(Cipher.ENCRYPT_MODE, _secret_key, _gcmSpec);
			encrypter.updateAAD(handshakeHash);
			// A null plaintext encrypts nothing, so the result is just the 16-byte tag, since the
			// tag length is 128 bits.
			if (plaintext != null) {
				encrypter.update(plaintext);
			}
			byte[] ciphertext = encrypter.doFinal();
			Logger2.debug("Noise", "encryptAndHash ciphertext:" + ByteUtils.toHexString(ciphertext));
			mixHash(ciphertext);
			return ciphertext;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] getHandshakeHash() {
		return handshakeHash;
	}

	public void mixHash(byte[] data) {
		Logger2.debug("Noise", "mixHash in:" + ByteUtils.toHexString(data) + "  h:" + ByteUtils.toHexString(handshakeHash));

		try {
			MessageDigest md = MessageDigest.getInstance("SHA256");
			md.update(handshakeHash);
			md.update(data);
			// The new hash is the digest of the old hash followed by data; if the digest cannot be
			// created, the hash is left unchanged.
			handshakeHash = md.digest();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Logger2.debug("Noise", "mixHash h:" + ByteUtils.toHexString(handshakeHash));
	}

	public void mixHashPoint(ECPublicKey key) {
		byte[] keyBuf = X962Codec.toUncompressedBytes(key);
		Logger2.debug("Noise", "mixHashPoint key:" + ByteUtils.toHexString(keyBuf));
		mixHash(keyBuf);
	}

	public void mixKey(byte[] ikm) {
		// The 64 HKDF bytes split as bytes 0 to 31 for the new chaining key and 32 to 63 for the
		// cipher key.
		byte[] result = Hkdf.hkdfWithSalt(chainingKey, ikm, null, 64);
		System.arraycopy(result, 0, chainingKey, 0, 32);

		byte[] tempK = new byte[32];
		System.arraycopy(result, 32, tempK, 0, 32);
		cipherKey = tempK;

		nonce = 0;
	}

	public void mixKeyAndHash(byte[] ikm) {
		// The 96 HKDF bytes are split three ways: bytes 0 to 31 become the chaining key, 32 to 63
		// are mixed into the hash, and 64 to 95 become the cipher key.
		byte[] result = Hkdf.hkdfWithSalt(chainingKey, ikm, null, 96);

		System.arraycopy(result, 0, chainingKey, 0, 32);
		byte[] mixHashIn = new byte[32];
		System.arraycopy(result, 32, mixHashIn, 0, 32);
		Logger2.debug("Noise", "mixKeyAndHash mixHashIn:" + ByteUtils.toHexString(mixHashIn));
		mixHash(mixHashIn);

		byte[] key = new byte[32];
		System.arraycopy(result, 64, key, 0, 32);
		cipherKey = key;

		nonce = 0;
	}

	/**
	 * Derives from the chaining key with empty input key material and changes no state, so
	 * repeated calls return the same pair.
	 */
	public byte[][] split() {
		byte[][] keys = new byte[2][];
		byte[] result = Hkdf.hkdfWithSalt(chainingKey, new byte[0], null, 64);
		byte[] key_pair_one = new byte[32];
		byte[] key_pair_two = new byte[32];
		System.arraycopy(result, 0, key_pair_one, 0, 32);
		System.arraycopy(result, 32, key_pair_two, 0, 32);
		keys[0] = key_pair_one;
		keys[1] = key_pair_two;
		return keys;
	}
}
