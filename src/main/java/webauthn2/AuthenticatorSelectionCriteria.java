package webauthn2;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each field stays null when the source JSON did not set it.
 */
public final class AuthenticatorSelectionCriteria {
    public AuthenticatorAttachment authenticatorAttachment;
    public Boolean requireResidentKey;
    public ResidentKeyRequirement residentKey;
    public UserVerificationRequirement userVerification;

    public AuthenticatorSelectionCriteria() {
    }

    /**
     * optString gives "" for a missing key, so an empty string is treated the same as an absent
     * one and leaves the field null.
     */
    public AuthenticatorSelectionCriteria(JSONObject json) throws AuthenticatorAttachment.UnsupportedAttachmentException, ResidentKeyRequirement.UnsupportedResidentKeyException, UserVerificationRequirement.UnsupportedUserVerificationException, JSONException {
        String attachmentValue = json.optString("authenticatorAttachment");
        if (!TextUtils.isEmpty(attachmentValue)) {
            this.authenticatorAttachment = AuthenticatorAttachment.fromValue(attachmentValue);
        }
        // Boxed so that a missing key stays null, distinct from false. A non-boolean value throws
        // JSONException.
        if (json.has("requireResidentKey")) {
            this.requireResidentKey = Boolean.valueOf(json.getBoolean("requireResidentKey"));
        }
        String residentKeyValue = json.optString("residentKey");
        if (!TextUtils.isEmpty(residentKeyValue)) {
            this.residentKey = ResidentKeyRequirement.fromString(residentKeyValue);
        }
        String userVerificationValue = json.optString("userVerification");
        if (!TextUtils.isEmpty(userVerificationValue)) {
            this.userVerification = UserVerificationRequirement.fromString(userVerificationValue);
        }
    }

    public AuthenticatorAttachment getAuthenticatorAttachment() {
        return this.authenticatorAttachment;
    }

    public ResidentKeyRequirement getResidentKey() {
        return this.residentKey;
    }

    public UserVerificationRequirement getUserVerification() {
        return this.userVerification;
    }

    public Boolean getRequireResidentKey() {
        return this.requireResidentKey;
    }
}
