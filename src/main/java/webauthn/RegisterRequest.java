/*
 * Parses a WebAuthn registration options JSON object into typed fields and exposes them through
 * getters; getOperation reports OPERATION_REG. The constructor reads the timeout through the base
 * class, then the challenge, relying party, user, key parameters, excluded credentials,
 * authenticator selection, attestation preference and extensions. Nested objects go to the
 * webauthn2 entity constructors, and any exception they throw propagates and aborts construction.
 * The extension map from ExtensionUtils.parseExtensions is what ExtensionUtils.getTransports later
 * reads for regTransports.
 */
package webauthn;

import app.util.ByteUtils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webauthn2.AttestationConveyancePreference;
import webauthn2.AttestationConveyancePreference.UnsupportedPreferenceException;
import webauthn2.AuthenticatorAttachment.UnsupportedAttachmentException;
import webauthn2.AuthenticatorSelectionCriteria;
import webauthn2.CredentialDescriptor;
import webauthn2.ExtensionDescriptor.UnsupportedExtensionException;
import webauthn2.PubKeyCredParam;
import webauthn2.RpEntity;
import webauthn2.TuiConfig.UnsupportedTuiException;
import webauthn2.UserEntity;
import webauthn2.VersionCode.UnsupportedVersionException;

public final class RegisterRequest extends BaseRequest {
    private RpEntity rp;
    private UserEntity user;
    private List<PubKeyCredParam> pubKeyCredParams;
    private List<CredentialDescriptor> excludeList;
    private AuthenticatorSelectionCriteria authenticatorSelection;
    private AttestationConveyancePreference attestation;
    private byte[] challenge;
    private Map<String, Object> extensions;
    private TokenBinding tokenBinding;

    public RegisterRequest() {
    }

    /**
     * data must be non-null: the base constructor tolerates null, but the first read below does
     * not.
     */
    public RegisterRequest(JSONObject data) throws UnsupportedAttachmentException, UnsupportedPreferenceException, UnsupportedVersionException, UnsupportedExtensionException, UnsupportedTuiException, JSONException {
        super(data);
        // The challenge is decoded from its JSON string with ByteUtils.decode.
        this.challenge = ByteUtils.decode(data.optString("challenge"));
        JSONObject rawRp = data.optJSONObject("rp");
        // rp, user and authenticatorSelection stay null when their JSON objects are missing, and
        // getRpId then returns null.
        if (rawRp != null) {
            this.rp = new RpEntity(rawRp);
        }
        JSONObject rawUser = data.optJSONObject("user");
        if (rawUser != null) {
            this.user = new UserEntity(rawUser);
        }
        JSONArray rawPubKeyCredParams = data.optJSONArray("pubKeyCredParams");
        // Entries that are not JSON objects are skipped, so the list can be shorter than the JSON
        // array. Without the array, the field stays null rather than empty.
        if (rawPubKeyCredParams != null) {
            pubKeyCredParams = new ArrayList<>();
            for (int i = 0; i < rawPubKeyCredParams.length(); ++i) {
                JSONObject jsonObject = rawPubKeyCredParams.optJSONObject(i);
                if (jsonObject != null) {
                    PubKeyCredParam param = new PubKeyCredParam(jsonObject);
                    pubKeyCredParams.add(param);
                }
            }
        }
        JSONArray rawExcludeList = data.optJSONArray("excludeCredentials");
        // The same rules apply as for pubKeyCredParams: an absent array gives null, and entries
        // that are not objects are dropped.
        if (rawExcludeList != null) {
            excludeList = new ArrayList<>();
            for (int i = 0; i < rawExcludeList.length(); ++i) {
                JSONObject jsonObject = rawExcludeList.optJSONObject(i);
                if (jsonObject != null) {
                    CredentialDescriptor descriptor = new CredentialDescriptor(jsonObject);
                    excludeList.add(descriptor);
                }
            }
        }
        JSONObject rawAuthSelect = data.optJSONObject("authenticatorSelection");
        if (rawAuthSelect != null) {
            authenticatorSelection = new AuthenticatorSelectionCriteria(rawAuthSelect);
        }
        String at = data.optString("attestation");
        // An empty or missing attestation string leaves attestation null instead of being passed
        // to fromValue.
        if (!TextUtils.isEmpty(at)) {
            attestation = AttestationConveyancePreference.fromValue(at);
        }
        // Null when the JSON has no extensions object. A failure while parsing a devicePubKey
        // value propagates and aborts construction.
        extensions = ExtensionUtils.parseExtensions(data);
    }

    @Override
    public String getRpId() {
        // Reads the ID from the parsed rp entity, or returns null when there was none.
        return rp != null ? rp.id : null;
    }

    @Override
    public Operation getOperation() {
        return Operation.OPERATION_REG;
    }

    public AttestationConveyancePreference getAttestation() {
        return attestation;
    }

    public AuthenticatorSelectionCriteria getAuthenticatorSelection() {
        return authenticatorSelection;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public List<CredentialDescriptor> getExcludeList() {
        return excludeList;
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }

    public List<PubKeyCredParam> getPubKeyCredParams() {
        return pubKeyCredParams;
    }

    public RpEntity getRp() {
        return rp;
    }

    public TokenBinding getTokenBinding() {
        return tokenBinding;
    }

    public UserEntity getUser() {
        return user;
    }
}
