package app.noise.crypto;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hkdf class.
 * 
 */
public class Hkdf {
	/**
	 * hkdf function.
	 */
	public static byte[] hkdf(byte[] inputKeyMaterial, byte[] info, int outputLength) {
		// A null salt makes hkdfExtract use 32 zero bytes as the HMAC key.
		return Hkdf.hkdfExpand(Hkdf.hkdfExtract(null, inputKeyMaterial), info, outputLength);
	}

	/**
	 * hkdf function with salt.
	 */
	public static byte[] hkdfWithSalt(byte[] salt, byte[] inputKeyMaterial, byte[] info, int outputLength) {
		// SecretKeySpec rejects a null or empty salt with IllegalArgumentException.
		return Hkdf.hkdfExpand(Hkdf.hkdfExtract(new SecretKeySpec(salt, "HmacSHA256"), inputKeyMaterial), info, outputLength);
	}

	/**
	 * Java HKDF Expansion from RFC 5869.
	 */
	public static byte[] hkdfExpand(SecretKey prk, byte[] info, int outputLength) {
		if (outputLength < 1) {
			throw new IllegalArgumentException("outputLength must be positive");
		}

		// The block counter is written as one byte, so at most 255 blocks of 32 bytes fit: 8160
		// bytes.
		if (outputLength > 255 * 32) {
			throw new IllegalArgumentException("outputLength must be less than or equal to 255*HashLen");
		}

		// set info if it's not set.
		if (info == null) {
			info = new byte[0];
		}

		// n = ceil(outputLength/number of bytes produced by hash function).
		int n;

		// n is the number of 32-byte blocks, rounded up. For example, 64 gives 2, 96 gives 3 and
		// 33 gives 2.
		if (outputLength % 32 == 0) {
			n = (outputLength / 32);
		} else {
			n = (outputLength / 32) + 1;
		}

		byte[] t = new byte[0];
		// t(i) = HMAC-Hash(PRK, T(i - 1) | info | i), (where "|" denotes
		// concatenation) t = t(1) | t(2) | t(3) | ... | t(n) (where "|" denotes
		// concatenation).
		ByteBuffer t_byte = ByteBuffer.allocate(Math.multiplyExact(n, 32));
		Mac m = newHmac(prk);
		for (int i = 1; i <= n; i++) {
			m.reset();

			ByteBuffer tInput = ByteBuffer.allocate(t.length + info.length + 1);

			tInput.put(t);
			tInput.put(info);
			// i never exceeds 255, so this cast cannot wrap.
			tInput.put((byte) i);

			t = m.doFinal(tInput.array());

			t_byte.put(t);
		}

		// e = the first outputLength octets of (t(1) | t(2) | t(3) | ... | t(n))
		// OKM = e.
		byte[] e = new byte[outputLength];
		((Buffer) t_byte).rewind();
		// Only the first outputLength bytes are returned. The rest of the last block is dropped.
		t_byte.get(e, 0, outputLength);

		return e;
	}

	public static SecretKey hkdfExtract(SecretKey salt, byte[] inputKeyMaterial) {
		// a null salt defaults to 32 zero bytes.
		if (salt == null) {
			salt = new SecretKeySpec(new byte[32], "HmacSHA256");
		}

		Mac m = newHmac(salt);
		byte[] prk = m.doFinal(inputKeyMaterial);
		return new SecretKeySpec(prk, "HmacSHA256");
	}

	/**
	 * wrap getting a new Hmac Instance.
	 */
	public static Mac newHmac(SecretKey key) {
		try {
			Mac m = Mac.getInstance("HmacSHA256");
			m.init(key);
			return m;
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm becomes unchecked. A bad key becomes IllegalArgumentException.
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
