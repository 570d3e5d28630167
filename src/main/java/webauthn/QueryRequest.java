/*
 * Request for the query operation, built from JSON with a relying party ID and the IDs of the
 * allowed credentials. The authenticator index is set through setAkIndex after construction and
 * read back with getAkIndex. getOperation reports OPERATION_QUERY.
 */
package webauthn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QueryRequest extends BaseRequest {
    private int akIndex;
    private List<String> credentials;
    private byte[] userId;
    private String rpId;

    public QueryRequest() {
    }

    /**
     * data must be non-null here: the base constructor accepts null, but the reads below do not.
     */
    public QueryRequest(JSONObject data) {
        super(data);
        // A missing rpId gives an empty string, not null.
        rpId = data.optString("rpId");
        JSONArray credArray = data.optJSONArray("allowCredentials");
        // Without allowCredentials the list stays null. Entries that are not JSON objects are
        // skipped, and each kept entry contributes only its id string.
        if (credArray != null) {
            credentials = new ArrayList<>();
            for (int i = 0; i < credArray.length(); i++) {
                JSONObject cred = credArray.optJSONObject(i);
                if (cred != null) {
                    credentials.add(cred.optString("id"));
                }
            }
        }
    }

    @Override
    public String getRpId() {
        return rpId;
    }

    @Override
    public Operation getOperation() {
        return Operation.OPERATION_QUERY;
    }

    public int getAkIndex() {
        return akIndex;
    }

    public List<String> getCredentials() {
        return credentials;
    }

    public byte[] getUserId() {
        return userId;
    }

    public void setAkIndex(int akIndex) {
        this.akIndex = akIndex;
    }
}
