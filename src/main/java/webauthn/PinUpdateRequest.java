/*
 * Request for the PIN update operation. It exposes a relying party ID, a credential ID and an
 * extension map through getters, and getOperation reports OPERATION_PIN_UPDATE.
 */
package webauthn;

import java.util.Map;

public final class PinUpdateRequest extends BaseRequest {
    private String rpId;
    private String credentialId;
    private Map<String, Object> extensions;

    @Override
    public String getRpId() {
        return this.rpId;
    }

    @Override
    public Operation getOperation() {
        return Operation.OPERATION_PIN_UPDATE;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }
}
