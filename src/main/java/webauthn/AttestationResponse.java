/*
 * Collects the results of a registration (attestation) and serializes them to a credential JSON
 * string through toJson. The constructor fixes the client data, attestation object and credential
 * ID, which the getters hand back. The setters fill optional fields afterwards. Only devicePubKey,
 * set through the inherited setter, adds anything to clientExtensionResults. The id and rawId
 * members both carry the encoded credential ID.
 */
package webauthn;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;

import webauthn2.Transport;
import webauthn2.VersionCode;

public final class AttestationResponse extends ClientResponse {
    private final byte[] clientDataJson;
    private final byte[] credentialId;
    private final byte[] attestationObject;
    private byte[] authenticatorData;
    private byte[] publicKeyDer;
    private int algo;
    private byte[] keyHandle;
    private String[] transports;

    /**
     * The fields keep references to the caller's arrays. clientDataJson may be null, because
     * toJson checks for it.
     */
    public AttestationResponse(byte[] clientDataJson, byte[] attestationObject, byte[] credentialId) {
        this.clientDataJson = clientDataJson;
        this.attestationObject = attestationObject;
        this.credentialId = credentialId;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", ByteUtils.encode(this.credentialId));
        result.put("type", VersionCode.PUBLIC_KEY.value);
        result.put("rawId", ByteUtils.encode(this.credentialId));
        JSONObject response = new JSONObject();
        if (null != this.clientDataJson) {
            response.put("clientDataJSON", ByteUtils.encode(this.clientDataJson));
        }
        // attestationObject is encoded without a null check, unlike clientDataJson.
        response.put("attestationObject", ByteUtils.encode(this.attestationObject));
        result.put("response", response);
        JSONObject clientExtensionResults = new JSONObject();
        // clientExtensionResults is always written, and stays empty unless a devicePubKey was
        // supplied.
        if (null != this.devicePubKey) {
            clientExtensionResults.put("devicePubKey", ByteUtils.encode(this.devicePubKey));
        }
        result.put("clientExtensionResults", clientExtensionResults);
        return result.toString();
    }

    /**
     * Returns the stored array itself, so if the caller changes it, later toJson output changes
     * too.
     */
    public byte[] getAttestationObject() {
        return this.attestationObject;
    }

    public byte[] getClientDataJson() {
        return clientDataJson;
    }

    public byte[] getCredentialId() {
        return credentialId;
    }

    public void setAuthenticatorData(byte[] authData) {
        this.authenticatorData = authData;
    }

    /**
     * Stores the string value of each Transport, taken from getValue, in the same order as the
     * input.
     */
    public void setTransports(Transport[] transports) {
        // A null or empty array leaves any earlier transports in place. For example, calling
        // setTransports(new Transport[0]) after a two-element call keeps those two strings.
        if (null != transports && transports.length > 0) {
            this.transports = new String[transports.length];
            for (int i = 0; i < transports.length; i++) {
                this.transports[i] = transports[i].getValue();
            }
        }
    }
}
