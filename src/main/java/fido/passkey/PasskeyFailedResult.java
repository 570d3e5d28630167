/*
 * Extends the status-and-credentialId result with an optional message. toJson builds its own
 * object instead of calling the base one: it always writes status and adds credentialId and
 * message only when they are non-null. For example, status 3 with a null ID and message "x" yields
 * just the status and message keys.
 */
package fido.passkey;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger2;

public final class PasskeyFailedResult extends PasskeyResult {

    public final String message;

    /**
     * status is stored as given; nothing checks it against the PasskeyStatus codes.
     */
    public PasskeyFailedResult(int status, String credentialId, String message) {
        super(status, credentialId);
        this.message = message;
    }

    @Override
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", getStatus());
            if (credentialId != null) {
                json.put("credentialId", credentialId);
            }
            if (message != null) {
                json.put("message", message);
            }
        } catch (JSONException e) {
            // A failed put is logged, not thrown, and the fields added before it are still
            // returned.
            Logger2.error("PasskeyExFailedResult", "toJson JSONException", e);
        }
        return json.toString();
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @NonNull
    @Override
    public String toString() {
        return "PasskeyExFailedResult{" +
                "message='" + message + '\'' +
                ", status=" + status +
                ", credentialId='" + credentialId + '\'' +
                '}';
    }
}
