/*
 * Request for the TUI set operation. It exposes a relying party ID, an extension map and a logo
 * string through getters, and getOperation reports OPERATION_TUI_SET.
 */
package webauthn;

import java.util.Map;

public final class TuiSetRequest extends BaseRequest {
    private String rpId;
    private Map<String, Object> extensions;
    private String logo;

    @Override
    public String getRpId() {
        return this.rpId;
    }

    @Override
    public Operation getOperation() {
        return Operation.OPERATION_TUI_SET;
    }

    public Map<String, Object> getExtensions() {
        return this.extensions;
    }

    public String getLogo() {
        return this.logo;
    }
}
