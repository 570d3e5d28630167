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

import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.CborEncoder;
import app.attest.CborConverter;
import co.nstant.in.cbor.CborException;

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
    public static CoseKey fromCbor(DataItem item) {
        if (!(item instanceof Map)) {
            return null;
        }
        Map map = (Map) item;
        CoseKey2 key = new CoseKey2();
        for (DataItem label : map.getKeys()) {
            DataItem value = map.get(label);
            BigInteger number = label instanceof UnsignedInteger ? ((UnsignedInteger) label).getValue()
                    : label instanceof NegativeInteger ? ((NegativeInteger) label).getValue() : null;
            if (number == null) continue;
            switch (number.intValue()) {
                case 3:
                    BigInteger alg = value instanceof NegativeInteger ? ((NegativeInteger) value).getValue()
                            : ((UnsignedInteger) value).getValue();
                    key.alg = CoseAlgorithm.fromValue(alg.intValue());
                    break;
                case -2:
                    key.x = ((ByteString) value).getBytes();
                    break;
                case -3:
                    key.y = ((ByteString) value).getBytes();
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
    public static CoseKey fromBytes(byte[] bytes) throws CborException {
        if (bytes == null || bytes.length == 0) {
            return new CoseKey2();
        }
        List<DataItem> items = CborConverter.decode(bytes);
        CoseKey key = items.isEmpty() ? null : fromCbor(items.get(0));
        if (key == null) {
            throw new CborException("Invalid COSE key");
        }
        return key;
    }

    public DataItem toCbor() {
        Map map = new Map();
        map.put(new UnsignedInteger(1), new UnsignedInteger(2));
        if (alg != null) map.put(new UnsignedInteger(3), new NegativeInteger(alg.getValue()));
        map.put(new NegativeInteger(-1), new UnsignedInteger(1));
        map.put(new NegativeInteger(-2), new ByteString(x));
        map.put(new NegativeInteger(-3), new ByteString(y));
        return map;
    }

    public byte[] toBytes() throws CborException {
        if (x == null && y == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CborEncoder(out).encode(toCbor());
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
