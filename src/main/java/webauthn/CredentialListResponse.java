/*
 * Turns a list of stored credential records into a JSON string whose credListJson member is an
 * array of per-credential objects. Each byte field is converted either to text with
 * ByteUtils.toText or to an encoded form with ByteUtils.encode, depending on the member.
 */
package webauthn;

import app.attest.CredentialInfo;

import app.util.ByteUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CredentialListResponse extends ClientResponse {
    public List<CredentialInfo> credentialList;
    public byte[] credListJson = null;

    public CredentialListResponse(List<CredentialInfo> list) {
        credentialList = list;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject result = new JSONObject();
        // This local array shadows the credListJson field, which toJson leaves untouched.
        JSONArray credListJson = null;
        // A null list gives "{}" with no credListJson member, while an empty list gives an empty
        // array.
        if (credentialList != null) {
            credListJson = new JSONArray();
            for (CredentialInfo item : credentialList) {
                // Null entries are skipped, so the array can be shorter than the list.
                if (item == null) {
                    continue;
                }
                JSONObject credInfoJson = new JSONObject();
                credInfoJson.put("timeStamp", item.timeStamp);
                credInfoJson.put("rpID", ByteUtils.toText(item.rpId));
                credInfoJson.put("userId", ByteUtils.encode(item.userId));
                credInfoJson.put("credId", ByteUtils.encode(item.credential));
                credInfoJson.put("displayName", ByteUtils.toText(item.displayName));
                // Both status members need at least two bytes: index 0 feeds isUvsChange and index
                // 1 feeds uvsMatchingStatus. A one-byte array leaves out both.
                if (item.uvsChange != null && item.uvsChange.length > 1) {
                    credInfoJson.put("isUvsChange", ByteUtils.fromByte(item.uvsChange[0]));
                    credInfoJson.put("uvsMatchingStatus",  ByteUtils.fromByte(item.uvsChange[1]));
                }
                credListJson.put(credInfoJson);
            }
            result.put("credListJson", credListJson);
        }
        return result.toString();
    }
}
