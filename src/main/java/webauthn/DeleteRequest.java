/*
 * Request for the delete operation. It exposes a relying party ID, a list of credential ID strings
 * and an authenticator index through getters, and getOperation reports OPERATION_DEL.
 */
package webauthn;

import java.util.List;

public class DeleteRequest extends BaseRequest {
    private String rpId;
    private List<String> credentials;
    private int akIndex;

    @Override
    public String getRpId() {
        return this.rpId;
    }

    @Override
    public Operation getOperation() {
        return Operation.OPERATION_DEL;
    }

    public int getAkIndex() {
        return this.akIndex;
    }

    public List<String> getCredentials() {
        return this.credentials;
    }
}
