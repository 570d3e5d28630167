package webauthn2;

import y1.f_2;
import y1.k_2;
import y1.u_2;

/**
 * The relying party as the authenticator sees it: CBOR map {"id", "name"}.
 */
public class CredentialHeader {
    public String id;
    public String name;

    public CredentialHeader() {
    }

    public void fromCbor(k_2 map) {
        for (f_2 key : map.j()) {
            if (!(key instanceof u_2)) continue;
            String field = ((u_2) key).i();
            if ("id".equals(field)) {
                id = ((u_2) map.i(key)).i();
            } else if ("name".equals(field)) {
                name = ((u_2) map.i(key)).i();
            }
        }
    }

    public k_2 toCbor() {
        k_2 map = new k_2();
        if (id != null) map.k(new u_2("id"), new u_2(id));
        if (name != null) map.k(new u_2("name"), new u_2(name));
        return map;
    }
}
