/*
 * Collects the results of an assertion (sign) operation and turns them into a WebAuthn-style
 * credential JSON string. The constructor takes the fixed byte fields. setUserHandle and the
 * inherited setDevicePubKey must be called before toJson for those values to appear in the output.
 * Every byte array is converted to text with ByteUtils.encode, and the credential ID fills both id
 * and rawId.
 */
package webauthn;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ByteUtils;

import webauthn2.VersionCode;

public final class AssertionResponse extends ClientResponse {
    private final byte[] clientDataJson;
    private final byte[] authenticatorData;
    private final byte[] signature;
    private final byte[] credentialId;
    private byte[] userHandle;
    private byte[] keyHandle;

    /**
     * The fields keep references to the caller's arrays. clientDataJson may be null, but
     * authenticatorData and signature are encoded without a null check.
     */
    public AssertionResponse(byte[] clientDataJson, byte[] authenticatorData, byte[] signature, byte[] credentialId) {
        this.clientDataJson = clientDataJson;
        this.authenticatorData = authenticatorData;
        this.signature = signature;
        this.credentialId = credentialId;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", ByteUtils.encode(this.credentialId));
        result.put("type", VersionCode.PUBLIC_KEY.value);
        result.put("rawId", ByteUtils.encode(this.credentialId));
        JSONObject response = new JSONObject();
        // A null clientDataJson leaves out the clientDataJSON member rather than writing a null
        // value.
        if (null != this.clientDataJson) {
            response.put("clientDataJSON", ByteUtils.encode(this.clientDataJson));
        }
        response.put("authenticatorData", ByteUtils.encode(this.authenticatorData));
        response.put("signature", ByteUtils.encode(this.signature));
        // userHandle is written only when setUserHandle was given a non-null array.
        if (null != this.userHandle) {
            response.put("userHandle", ByteUtils.encode(this.userHandle));
        }
        result.put("response", response);
        JSONObject clientExtensionResults = new JSONObject();
        // clientExtensionResults is always emitted, as an empty object when no devicePubKey was
        // set.
        if (null != this.devicePubKey) {
            clientExtensionResults.put("devicePubKey", ByteUtils.encode(this.devicePubKey));
        }
        result.put("clientExtensionResults", clientExtensionResults);
        return result.toString();
    }

    public void setUserHandle(byte[] userHandle) {
        this.userHandle = userHandle;
    }
}
