package webauthn2;

import org.json.JSONObject;

/**
 * PublicKeyCredentialRpEntity of a WebAuthn create request.
 */
public class RpEntity extends CredentialHeader {
    public RpEntity() {
    }

    public RpEntity(JSONObject json) {
        this.id = json.optString("id", null);
        this.name = json.optString("name", null);
    }
}
