package webauthn2;

import app.util.ByteUtils;

import org.json.JSONObject;

import y1.d_2;
import y1.f_2;
import y1.k_2;
import y1.u_2;

/**
 * PublicKeyCredentialUserEntity: JSON from the WebAuthn request (id base64url), CBOR map {"id",
 * "name", "displayName"} to and from the authenticator. The user list the credential pick shows
 * is made of these.
 */
public class UserEntity {
    public byte[] id;
    public String name;
    public String displayName;

    public UserEntity() {
    }

    public UserEntity(JSONObject json) {
        this.id = ByteUtils.decode(json.optString("id"));
        this.name = json.optString("name", null);
        this.displayName = json.optString("displayName", null);
    }

    public void fromCbor(k_2 map) {
        for (f_2 key : map.j()) {
            if (!(key instanceof u_2)) continue;
            String field = ((u_2) key).i();
            f_2 value = map.i(key);
            if ("id".equals(field)) {
                id = ((d_2) value).i();
            } else if ("name".equals(field)) {
                name = ((u_2) value).i();
            } else if ("displayName".equals(field)) {
                displayName = ((u_2) value).i();
            }
        }
    }

    public k_2 toCbor() {
        k_2 map = new k_2();
        if (id != null) map.k(new u_2("id"), new d_2(id));
        if (name != null) map.k(new u_2("name"), new u_2(name));
        if (displayName != null) map.k(new u_2("displayName"), new u_2(displayName));
        return map;
    }
}
