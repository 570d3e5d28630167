package webauthn2;

import app.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;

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

    public void parse(Map map) {
        fromCbor(map);
    }

    public void fromCbor(Map map) {
        for (DataItem key : map.getKeys()) {
            if (!(key instanceof UnicodeString)) continue;
            String name = ((UnicodeString) key).getString();
            DataItem value = map.get(key);
            if ("id".equals(name)) {
                id = ((ByteString) value).getBytes();
            } else if ("type".equals(name)) {
                type = VersionCode.PUBLIC_KEY.value.equals(((UnicodeString) value).getString()) ? VersionCode.PUBLIC_KEY : null;
            } else if ("transports".equals(name)) {
                transports = new ArrayList<>();
                for (DataItem item : ((Array) value).getDataItems()) {
                    Transport transport = Transport.fromString(((UnicodeString) item).getString());
                    if (transport != null) {
                        transports.add(transport);
                    }
                }
            }
        }
    }

    public Map toCbor() {
        Map map = new Map();
        map.put(new UnicodeString("id"), new ByteString(id));
        map.put(new UnicodeString("type"), new UnicodeString((type != null ? type : VersionCode.PUBLIC_KEY).value));
        if (transports != null && !transports.isEmpty()) {
            Array array = new Array();
            for (Transport transport : transports) {
                array.add(new UnicodeString(transport.getValue()));
            }
            map.put(new UnicodeString("transports"), array);
        }
        return map;
    }
}
