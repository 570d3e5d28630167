/*
 * Common base for the request types. It holds the origin, options, client data hash and timeout,
 * and each subclass names its Operation through getOperation. The JSON constructor reads only the
 * timeout; subclasses call it first and then parse their own fields from the same object. getRpId
 * returns null here and is overridden by subclasses that carry a relying party ID.
 */
package webauthn;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class BaseRequest {
    public static final String HW_OPTIONS_LINK = "asset_link";

    public String origin;
    public Map<String, Object> options;
    public byte[] clientDatHash;
    public Double timeoutSeconds;

    public BaseRequest() {
    }

    /**
     * A null JSON object leaves every field unset, so timeoutSeconds stays null.
     */
    public BaseRequest(JSONObject data) {
        if (data == null) {
            return;
        }
        // optLong yields 0 for a missing timeout, and the positive check then leaves
        // timeoutSeconds null.
        long rawTimeout = data.optLong("timeout");
        if (rawTimeout > 0) {
            // The milliseconds are cut down to whole seconds before widening to double. For
            // example, 1500 becomes 1.0 and 999 becomes 0.0.
            this.timeoutSeconds = (double) TimeUnit.MILLISECONDS.toSeconds(rawTimeout);
        }
    }

    public byte[] getClientDatHash() {
        return this.clientDatHash;
    }

    public Map<String, Object> getOptions() {
        return this.options;
    }

    public String getOrigin() {
        return this.origin;
    }

    public String getRpId() {
        return null;
    }

    public abstract Operation getOperation();

    public Double getTimeoutSeconds() {
        return this.timeoutSeconds;
    }

    public void setClientDatHash(byte[] clientDataHash) {
        this.clientDatHash = clientDataHash;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setTimeoutSeconds(Double timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
}
