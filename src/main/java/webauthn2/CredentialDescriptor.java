package webauthn2;

import app.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import y1.c_2;
import y1.d_2;
import y1.f_2;
import y1.k_2;
import y1.u_2;

/**
 * PublicKeyCredentialDescriptor: JSON from the WebAuthn request, CBOR map {"id", "type",
 * "transports"} towards the authenticator.
 */
public class CredentialDescriptor {
    public VersionCode type;
    public byte[] id;
    public List<Transport> transports;

    public CredentialDescriptor() {
    }

    public CredentialDescriptor(VersionCode type, byte[] id) {
        this.type = type;
        this.id = id;
    }

    public CredentialDescriptor(DescriptorType type, byte[] id) {
        this(type.type, id);
    }

    public CredentialDescriptor(CredentialType type, byte[] id) {
        this(type.type, id);
    }

    /**
     * The id is base64url. Transport names that are not known are skipped.
     */
    public CredentialDescriptor(JSONObject json) throws VersionCode.UnsupportedVersionException {
        this.type = VersionCode.fromString(json.optString("type"));
        this.id = ByteUtils.decode(json.optString("id"));
        JSONArray rawTransports = json.optJSONArray("transports");
        if (rawTransports != null) {
            transports = new ArrayList<>();
            for (int i = 0; i < rawTransports.length(); ++i) {
                Transport transport = Transport.fromString(rawTransports.optString(i));
                if (transport != null) {
                    transports.add(transport);
                }
            }
        }
    }

    public void parse(k_2 map) {
        fromCbor(map);
    }

    public void fromCbor(k_2 map) {
        for (f_2 key : map.j()) {
            if (!(key instanceof u_2)) continue;
            String name = ((u_2) key).i();
            f_2 value = map.i(key);
            if ("id".equals(name)) {
                id = ((d_2) value).i();
            } else if ("type".equals(name)) {
                type = VersionCode.PUBLIC_KEY.value.equals(((u_2) value).i()) ? VersionCode.PUBLIC_KEY : null;
            } else if ("transports".equals(name)) {
                transports = new ArrayList<>();
                for (f_2 item : ((c_2) value).j()) {
                    Transport transport = Transport.fromString(((u_2) item).i());
                    if (transport != null) {
                        transports.add(transport);
                    }
                }
            }
        }
    }

    public k_2 toCbor() {
        k_2 map = new k_2();
        map.k(new u_2("id"), new d_2(id));
        map.k(new u_2("type"), new u_2((type != null ? type : VersionCode.PUBLIC_KEY).value));
        if (transports != null && !transports.isEmpty()) {
            c_2 array = new c_2();
            for (Transport transport : transports) {
                array.i(new u_2(transport.getValue()));
            }
            map.k(new u_2("transports"), array);
        }
        return map;
    }
}
