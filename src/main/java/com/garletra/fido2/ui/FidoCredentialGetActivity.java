/*
 * Credential-get step of the base activity flow: onCreate reads a CredentialSet.Credential from
 * the "data" extra. Once preconditions pass, it sends a CONTINUE PasskeyResult carrying that
 * credential through mCallbackMsg, if one is set, and then finishes.
 */
package com.garletra.fido2.ui;

import android.os.Bundle;

import app.util.Logger2;

import auth.transport.CredentialSet;
import auth.transport.PasskeyResult;

public class FidoCredentialGetActivity extends CredentialOperationBaseActivity {
    public static final String INTENT_ACTION = "com.xiaomi.fido.FIDO_CREDENTIAL_GET";
    public static final String EXTRA_DATA = "data";

    private CredentialSet.Credential mCredential;

    @Override
    public OperationType getOperationType() {
        return OperationType.GET;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "data" extra this is null, and the CONTINUE result then carries a null
        // credential.
        mCredential = getIntent().getParcelableExtra(EXTRA_DATA);
    }

    @Override
    public void onPassPreconditionCheck() {
        Logger2.info(TAG, "onPassPreconditionCheck>>>");
        if (mCallbackMsg != null) {
            mCallbackMsg.sendResult(new PasskeyResult(PasskeyResult.PasskeyOutcome.CONTINUE, mCredential));
        }
        finish();
    }
}
