package webauthn2;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

/**
 * The relying party as the authenticator sees it: CBOR map {"id", "name"}.
 */
public class CredentialHeader {
    public String id;
    public String name;

    public CredentialHeader() {
    }

    public void fromCbor(Map map) {
        for (DataItem key : map.getKeys()) {
            if (!(key instanceof UnicodeString)) continue;
            String field = ((UnicodeString) key).getString();
            if ("id".equals(field)) {
                id = ((UnicodeString) map.get(key)).getString();
            } else if ("name".equals(field)) {
                name = ((UnicodeString) map.get(key)).getString();
            }
        }
    }

    public Map toCbor() {
        Map map = new Map();
        if (id != null) map.put(new UnicodeString("id"), new UnicodeString(id));
        if (name != null) map.put(new UnicodeString("name"), new UnicodeString(name));
        return map;
    }
}
