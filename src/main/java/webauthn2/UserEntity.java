package webauthn2;

import app.util.ByteUtils;

import org.json.JSONObject;

import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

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

    public void fromCbor(Map map) {
        for (DataItem key : map.getKeys()) {
            if (!(key instanceof UnicodeString)) continue;
            String field = ((UnicodeString) key).getString();
            DataItem value = map.get(key);
            if ("id".equals(field)) {
                id = ((ByteString) value).getBytes();
            } else if ("name".equals(field)) {
                name = ((UnicodeString) value).getString();
            } else if ("displayName".equals(field)) {
                displayName = ((UnicodeString) value).getString();
            }
        }
    }

    public Map toCbor() {
        Map map = new Map();
        if (id != null) map.put(new UnicodeString("id"), new ByteString(id));
        if (name != null) map.put(new UnicodeString("name"), new UnicodeString(name));
        if (displayName != null) map.put(new UnicodeString("displayName"), new UnicodeString(displayName));
        return map;
    }
}
