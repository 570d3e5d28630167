/*
 * Adds uniqueId, rpId, userName and packageName to the base result. toJson and toString are
 * inherited unchanged, so none of these four fields appear in their output.
 */
package fido.passkey;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The status is always SUCCESS. packageName is the only field that can change after construction,
 * through setPackageName.
 */
public final class PasskeySuccessResult extends PasskeyResult {

    public final String uniqueId;
    /**
     * Starts null, and getPackageName returns null until setPackageName is called.
     */
    public String packageName;
    public final String rpId;
    public final String userName;


    public PasskeySuccessResult(String credentialId, String uniqueId, String rpId, String userName) {
        super(PasskeyStatus.SUCCESS.toInt(), credentialId);
        this.uniqueId = uniqueId;
        this.rpId = rpId;
        this.userName = userName;
    }

    @Nullable
    public String getPackageName() {
        return packageName;
    }
    @Nullable
    public String getRpId() {
        return rpId;
    }
    @NonNull
    public String getUniqueId() {
        return uniqueId;
    }
    @Nullable
    public String getUserName() {
        return userName;
    }

    /**
     * Can be called any number of times; the last value wins and null is accepted.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
