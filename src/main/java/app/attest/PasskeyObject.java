/*
 * Base for stored passkey records that serialize to JSON, raw bytes and CBOR; resolve chooses the
 * concrete class from the VERSION value in a JSON string and deserializes into it.
 */
package app.attest;

import co.nstant.in.cbor.model.DataItem;
import app.util.JsonHelper;
import app.util.Logger2;

import java.util.regex.Pattern;

public abstract class PasskeyObject<T>  {

    public abstract String toJson();

    public boolean isValid() {
        return true;
    }

    public abstract byte[] toBytes();
    public abstract DataItem toCbor();

    public static PasskeyObject<?> resolve(String json) {

        String version = null;

        // Only a "VERSION":"…" pair without spaces around the colon is found; a value of 2 selects
        // PasskeyV2, and a missing or other value falls back to PasskeyV1.
        var regex = Pattern.compile("\"VERSION\":\"(.*?)\"");
        var match = regex.matcher(json);
        if (match.find()) {
            version = match.group(1);
        }
        Logger2.e("PasskeyObject", "resolveFromImport version=" + version);

        Class<? extends PasskeyObject> clazz;
        if ("2".equals(version)) {
            clazz = PasskeyV2.class;

        } else {
            clazz = PasskeyV1.class;
        }

        return JsonHelper.fromJson(json, clazz);
    }


    public abstract String getCredentialId();

    public abstract void setPackageName(String name);

    public abstract String getPackageName();

    public abstract String getRpId();

    public abstract String getUsername();

    public abstract String getUserId();

    public abstract String getUniqueId();
}
