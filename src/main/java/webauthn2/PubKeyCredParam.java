package webauthn2;

import java.math.BigInteger;

import org.json.JSONObject;

import cbordata.CborBigNumber;
import cbordata.CborInteger;
import y1.f_2;
import y1.k_2;
import y1.l_2;
import y1.u_2;

/**
 * PublicKeyCredentialParameters: CBOR map {"alg", "type"}. An algorithm that is not known leaves
 * alg null.
 */
public class PubKeyCredParam {
    public VersionCode type;
    public CoseAlgorithm alg;

    public PubKeyCredParam() {
    }

    public PubKeyCredParam(JSONObject json) throws VersionCode.UnsupportedVersionException {
        this.type = VersionCode.fromString(json.optString("type"));
        this.alg = CoseAlgorithm.fromValue(json.optInt("alg"));
    }

    public void fromCbor(k_2 map) {
        for (f_2 key : map.j()) {
            if (!(key instanceof u_2)) continue;
            String field = ((u_2) key).i();
            f_2 value = map.i(key);
            if ("alg".equals(field)) {
                BigInteger number = value instanceof CborBigNumber ? ((CborBigNumber) value).getValue()
                        : ((CborInteger) value).getValue();
                alg = CoseAlgorithm.fromValue(number.intValue());
            } else if ("type".equals(field)) {
                type = VersionCode.PUBLIC_KEY.value.equals(((u_2) value).i()) ? VersionCode.PUBLIC_KEY : null;
            }
        }
    }

    public k_2 toCbor() {
        k_2 map = new k_2();
        if (alg != null) map.k(new u_2("alg"), new l_2(alg.getValue()));
        map.k(new u_2("type"), new u_2((type != null ? type : VersionCode.PUBLIC_KEY).value));
        return map;
    }
}
