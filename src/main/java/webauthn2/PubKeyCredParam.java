package webauthn2;

import java.math.BigInteger;

import org.json.JSONObject;

import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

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

    public void fromCbor(Map map) {
        for (DataItem key : map.getKeys()) {
            if (!(key instanceof UnicodeString)) continue;
            String field = ((UnicodeString) key).getString();
            DataItem value = map.get(key);
            if ("alg".equals(field)) {
                BigInteger number = value instanceof NegativeInteger ? ((NegativeInteger) value).getValue()
                        : ((UnsignedInteger) value).getValue();
                alg = CoseAlgorithm.fromValue(number.intValue());
            } else if ("type".equals(field)) {
                type = VersionCode.PUBLIC_KEY.value.equals(((UnicodeString) value).getString()) ? VersionCode.PUBLIC_KEY : null;
            }
        }
    }

    public Map toCbor() {
        Map map = new Map();
        if (alg != null) map.put(new UnicodeString("alg"), new NegativeInteger(alg.getValue()));
        map.put(new UnicodeString("type"), new UnicodeString((type != null ? type : VersionCode.PUBLIC_KEY).value));
        return map;
    }
}
