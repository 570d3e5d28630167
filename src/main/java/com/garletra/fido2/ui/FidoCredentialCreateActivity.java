/*
 * Credential-creation step of the base activity flow: once the base class reports that
 * preconditions pass, it sends a CONTINUE PasskeyResult through mCallbackMsg and closes itself.
 */
package com.garletra.fido2.ui;

import app.util.Logger2;

import auth.transport.PasskeyResult;

public class FidoCredentialCreateActivity extends CredentialOperationBaseActivity {
    public static final String INTENT_ACTION = "com.xiaomi.fido.FIDO_CREDENTIAL_CREATE";

    @Override
    public OperationType getOperationType() {
        return OperationType.CREATE;
    }

    @Override
    public void onPassPreconditionCheck() {
        Logger2.info(TAG, "onPassPreconditionCheck>>>");
        mCallbackMsg.sendResult(new PasskeyResult(PasskeyResult.PasskeyOutcome.CONTINUE));
        finish();
    }


}
