package fido.passkey;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The status is always SUCCESS. userName is the only field that can change after construction,
 * through setUserName.
 */
public final class PasskeySuccessResult extends PasskeyResult {

    public final String rpId;
    public String userName;
    public final String publicKey;
    public final String signature;


    public PasskeySuccessResult(String credentialId, String rpId, String publicKey, String signature) {
        super(PasskeyStatus.SUCCESS.toInt(), credentialId);
        this.rpId = rpId;
        this.publicKey = publicKey;
        this.signature = signature;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }
    @Nullable
    public String getPublicKey() {
        return publicKey;
    }
    @NonNull
    public String getRpId() {
        return rpId;
    }
    @Nullable
    public String getSignature() {
        return signature;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
