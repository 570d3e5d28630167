/*
 * Result pairing an int status with a nullable credential ID, both fixed at construction. toJson
 * always writes status and adds credentialId only when it is non-null, so status 0 with a null ID
 * serialises as just the status key. toString prints both fields.
 */
package fido.passkey;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger2;

public class PasskeyResult {

    public final String credentialId;
    public final int status;

    public PasskeyResult(int status, String credentialId) {
        this.status = status;
        this.credentialId = credentialId;
    }

    @Nullable
    public String getCredentialId() {
        return credentialId;
    }

    public int getStatus() {
        return status;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", getStatus());
            if (credentialId != null) {
                json.put("credentialId", credentialId);
            }
        } catch (JSONException e) {
            // A put failure is logged and the object built so far is still returned, so toJson
            // never throws JSONException to its caller.
            Logger2.error("PasskeyResult", "toJson JSONException", e);
        }
        return json.toString();
    }

    @NonNull
    @Override
    public String toString() {
        return "PasskeyResult{" +
                "credentialId='" + credentialId + '\'' +
                ", status=" + status +
                '}';
    }
}
