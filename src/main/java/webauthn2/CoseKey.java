package webauthn2;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.List;

import cbordata.CborBigNumber;
import cbordata.CborByteString;
import cbordata.CborInteger;
import cbordata.CborItem;
import cbordata.CborMap;
import y1.d_2;
import y1.f_2;
import y1.k_2;
import y1.l_2;
import y1.v_2;

/**
 * A COSE_Key of type EC2 on P-256: {1: kty 2, 3: alg, -1: crv 1, -2: x, -3: y}. A key read from
 * bytes encodes back to the same bytes, which is how the end of the key inside authenticator data
 * is found. An empty key has no bytes.
 */
public class CoseKey {
    public CoseAlgorithm alg;
    public byte[] x;
    public byte[] y;

    /**
     * Anything other than a map returns null.
     */
    public static CoseKey fromCbor(CborItem item) {
        if (!(item instanceof CborMap)) {
            return null;
        }
        CborMap map = (CborMap) item;
        CoseKey2 key = new CoseKey2();
        for (CborItem label : map.getKeys()) {
            CborItem value = map.get(label);
            BigInteger number = label instanceof CborInteger ? ((CborInteger) label).getValue()
                    : label instanceof CborBigNumber ? ((CborBigNumber) label).getValue() : null;
            if (number == null) continue;
            switch (number.intValue()) {
                case 3:
                    BigInteger alg = value instanceof CborBigNumber ? ((CborBigNumber) value).getValue()
                            : ((CborInteger) value).getValue();
                    key.alg = CoseAlgorithm.fromValue(alg.intValue());
                    break;
                case -2:
                    key.x = ((CborByteString) value).getBytes();
                    break;
                case -3:
                    key.y = ((CborByteString) value).getBytes();
                    break;
                default:
                    break;
            }
        }
        return key;
    }

    /**
     * Reads the first CBOR item; empty input gives an empty key.
     */
    public static CoseKey fromBytes(byte[] bytes) throws u1.d_2 {
        if (bytes == null || bytes.length == 0) {
            return new CoseKey2();
        }
        List<f_2> items = u1.b_2.b(bytes);
        CoseKey key = items.isEmpty() ? null : fromCbor(items.get(0));
        if (key == null) {
            throw new u1.d_2("Invalid COSE key");
        }
        return key;
    }

    public CborItem toCbor() {
        k_2 map = new k_2();
        map.k(new v_2(1), new v_2(2));
        if (alg != null) map.k(new v_2(3), new l_2(alg.getValue()));
        map.k(new l_2(-1), new v_2(1));
        map.k(new l_2(-2), new d_2(x));
        map.k(new l_2(-3), new d_2(y));
        return map;
    }

    public byte[] toBytes() throws u1.d_2 {
        if (x == null && y == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new u1.c_2(out).b(toCbor());
        return out.toByteArray();
    }

    /**
     * Returns null when the coordinates do not make a P-256 public key.
     */
    public PublicKey toPublicKey() {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
            ECPoint point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
            return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CoseKey)) return false;
        CoseKey other = (CoseKey) o;
        return alg == other.alg && Arrays.equals(x, other.x) && Arrays.equals(y, other.y);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(x) * 31 + Arrays.hashCode(y);
    }
}
