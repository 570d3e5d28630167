/*
 * Base for the response types, each of which renders itself as JSON through toJson. The public
 * byte fields carry optional extension data that is set beforehand.
 */
package webauthn;

import org.json.JSONException;

public abstract class ClientResponse {
    public byte[] devicePubKey;
    public byte[] nonSupportCert = null;

    public void setDevicePubKey(byte[] extension) {
        this.devicePubKey = extension;
    }

    public void setNonSupportCert(byte[] extension) {
        this.nonSupportCert = extension;
    }

    public abstract String toJson() throws JSONException;
}
