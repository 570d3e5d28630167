/*
 * Parses a WebAuthn assertion (sign) options JSON object into a relying party ID, a challenge, the
 * allowed credentials and extensions; getOperation reports OPERATION_SIGN.
 * ExtensionUtils.getTransports reads both the allow list and the authTransports extension from
 * this object.
 */
package webauthn;

import app.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import webauthn2.AttestationConveyancePreference.UnsupportedPreferenceException;
import webauthn2.CredentialDescriptor;
import webauthn2.VersionCode.UnsupportedVersionException;

public final class SignRequest extends BaseRequest {
    private List<CredentialDescriptor> allowList;
    private byte[] challenge;
    private String rpId;
    private Map<String, Object> extensions;
    private TokenBinding tokenBinding;

    public SignRequest() {
    }

    public SignRequest(final JSONObject data) throws UnsupportedPreferenceException, UnsupportedVersionException {
        super(data);
        // Unlike the other JSON-built requests, a null object is tolerated and leaves every field
        // null.
        if (data == null) {
            return;
        }
        // A missing rpId gives an empty string rather than null.
        rpId = data.optString("rpId");
        challenge = ByteUtils.decode(data.optString("challenge"));
        JSONArray rawAllowList = data.optJSONArray("allowCredentials");
        // Without allowCredentials the list stays null, which getTransports treats as no
        // transports. Entries that are not JSON objects are skipped.
        if (rawAllowList != null) {
            allowList = new ArrayList<>();
            for (int i = 0; i < rawAllowList.length(); ++i) {
                JSONObject jsonObject = rawAllowList.optJSONObject(i);
                if (jsonObject != null) {
                    CredentialDescriptor descriptor = new CredentialDescriptor(jsonObject);
                    allowList.add(descriptor);
                }
            }
        }
        // Null when there is no extensions object. Exceptions from devicePubKey parsing propagate
        // to the caller.
        extensions = ExtensionUtils.parseExtensions(data);
    }

    @Override
    public String getRpId() {
        return rpId;
    }

    @Override
    public Operation getOperation() {
        return Operation.OPERATION_SIGN;
    }

    public List<CredentialDescriptor> getAllowList() {
        return allowList;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }

    public TokenBinding getTokenBinding() {
        return tokenBinding;
    }
}
