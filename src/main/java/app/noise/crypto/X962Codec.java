/*
 * Holds the P-256 curve parameters and converts public keys between the JCA ECPublicKey type and
 * their X9.62 byte encodings. Decoding accepts only 33- or 65-byte buffers, builds the point with
 * ECPointDecoder on this curve and turns it into a key through the EC KeyFactory. Encoding writes
 * either 65 bytes (0x04, X, Y) or 33 bytes (0x02 or 0x03 by Y parity, then X), each coordinate
 * left-padded to 32 bytes. Failures in any of the three methods are logged and returned as null.
 */
package app.noise.crypto;

import app.util.Logger2;
import app.util.ByteUtils;
import ec.ECPointDecoder;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;

/**
 * X962Codec class.
 * 
 */
public final class X962Codec {
	public static final EllipticCurve curve;
	public static final ECParameterSpec curveParams;

	static {
		// prime256v1 , aka P-256
		BigInteger p = new BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16); // the
																												// prime
																												// for
																												// the
																												// Field
																												// for
																												// the
																												// curve:
																												// y^2=x^3+Ax+B
		// f(x) mod p
		BigInteger a = new BigInteger("ffffffff00000001000000000000000000000000fffffffffffffffffffffffc", 16); // This
																												// is
																												// A
		// in the
		// above.
		BigInteger b = new BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16); // B
		// Field p together with a and b defines the curve y^2 = x^3 + ax + b over the integers mod
		// p.
		ECFieldFp fp = new ECFieldFp(p);
		curve = new EllipticCurve(fp, a, b);

		// "G" in the above
		BigInteger x = new BigInteger("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16);
		BigInteger y = new BigInteger("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16);

		ECPoint g = new ECPoint(x, y);

		BigInteger n = new BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);

		// cofactor
		int h = 1;
		// Generator g, order n and cofactor 1 complete the domain parameters that fromX962Bytes
		// attaches to each decoded point.
		curveParams = new ECParameterSpec(curve, g, n, h);
	}

	public static ECPublicKey fromX962Bytes(byte[] buffer) {
		Logger2.debug("X962Utils", "fromX962Bytes:" + ByteUtils.toHexString(buffer));

		// 33 bytes is the compressed form and 65 the uncompressed form for 32-byte coordinates;
		// any other length is rejected before decoding.
		if (buffer.length != 33 && buffer.length != 65) {
			Logger2.error("X962Utils", "fromX962Bytes failed by length:" + buffer.length);
			return null;
		}

		try {
			// Decoding, key-spec or key-factory failures all land in the catch below and yield
			// null.
			ECPoint ecPoint = ECPointDecoder.decodePoint(curve, buffer);
			ECPublicKeySpec pkSpec = new ECPublicKeySpec(ecPoint, curveParams);
			KeyFactory keyFactory = KeyFactory.getInstance("EC");
			ECPublicKey pk = (ECPublicKey) keyFactory.generatePublic(pkSpec);

			Logger2.debug("X962Utils", "fromX962Bytes result:" + ByteUtils.toHexString(pk.getEncoded()));

			return pk;
		} catch (Exception e) {
			Logger2.errorWithException("X962Utils", "fromX962Bytes Exception", e);
		}

		return null;

	}

	public static byte[] toUncompressedBytes(ECPublicKey key) {
		// 明文打包
		byte[] buffer = new byte[65];
		buffer[0] = 4;

		// X
		byte[] xbytes = key.getW().getAffineX().toByteArray();
		// A coordinate with its top bit set comes back from toByteArray as 33 bytes with a leading
		// zero sign byte, so offset 1 skips it.
		int offset = 0;
		if (xbytes[0] == 0) {
			offset++; // BigInteger being twos-complement will have an extra byte
						// at the front
		}

		int toCopy = xbytes.length - offset;
		if (toCopy > 32) {
			Logger2.error("X962Utils", "Export EC public key failed: Incorrect length of x");
			return null;
		}
		// Right-aligns X in bytes 1 to 32: a 31-byte X has toCopy 31 and lands at index 32 - 31 +
		// 1 = 2, leaving byte 1 as zero padding.
		System.arraycopy(xbytes, offset, buffer, 32 - toCopy + 1, toCopy);

		// Y
		byte[] ybytes = key.getW().getAffineY().toByteArray();
		offset = 0;
		if (ybytes[0] == 0) {
			offset++; // BigInteger being twos-complement will have an extra byte
						// at the front
		}

		toCopy = ybytes.length - offset;
		if (toCopy > 32) {
			Logger2.error("X962Utils", "Export EC public key failed: Incorrect length of y");
			return null;
		}
		// Right-aligns Y so it always ends at index 64, giving a 32-byte field starting at index
		// 33.
		System.arraycopy(ybytes, offset, buffer, 32 - toCopy + 33, toCopy);

		return buffer;
	}

	public static byte[] toCompressedBytes(ECPublicKey key) {
		// 明文打包
		Logger2.debug("X962Utils", "getX962CpBytes:" + ByteUtils.toHexString(key.getEncoded()));

		byte[] buffer = new byte[33];

		// X
		byte[] xbytes = key.getW().getAffineX().toByteArray();
		int offset = 0;
		if (xbytes[0] == 0) {
			offset++; // BigInteger being twos-complement will have an extra byte
						// at the front
		}
		int toCopy = xbytes.length - offset;
		if (toCopy > 32) {
			Logger2.error("X962Utils", "Export EC public key failed: Incorrect length of x");
			return null;
		}
		System.arraycopy(xbytes, offset, buffer, 32 - toCopy + 1, toCopy);
		// 根据跟Y轴交点的位置 进行数据的压缩
		if (key.getW().getAffineY().toByteArray().length > 33) {
			Logger2.error("X962Utils", "Export EC public key failed: Incorrect length of y");
			return null;
		} else {
			// Only Y's parity is kept: odd Y gives prefix 0x03 and even Y gives 0x02, which is
			// enough with X to recover the point.
			buffer[0] = (byte) (key.getW().getAffineY().testBit(0) ? 0x03 : 0x02);
		}
		Logger2.debug("X962Utils", "getX962CpBytes result:" + ByteUtils.toHexString(buffer));
		return buffer;
	}

}
