package ec;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Decodes an X9.62 point (0x04 || x || y, or 0x02/0x03 || x) on a prime curve.
 */
public final class ECPointDecoder {

    public static ECPoint decodePoint(EllipticCurve curve, byte[] encoded) {
        int size = (encoded.length - 1) / (encoded[0] == 4 ? 2 : 1);
        BigInteger x = new BigInteger(1, java.util.Arrays.copyOfRange(encoded, 1, 1 + size));
        if (encoded[0] == 4) {
            return new ECPoint(x, new BigInteger(1, java.util.Arrays.copyOfRange(encoded, 1 + size, 1 + 2 * size)));
        }
        // y^2 = x^3 + ax + b; p = 3 mod 4 for the curves used here, so the root is rhs^((p+1)/4)
        BigInteger p = ((ECFieldFp) curve.getField()).getP();
        BigInteger rhs = x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()).mod(p);
        BigInteger y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        if (!y.multiply(y).mod(p).equals(rhs)) {
            throw new IllegalArgumentException("point is not on the curve");
        }
        if (y.testBit(0) != (encoded[0] == 3)) {
            y = p.subtract(y);
        }
        return new ECPoint(x, y);
    }
}
