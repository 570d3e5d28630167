package com.dorrotro.android.uaf.framework.service;

import com.dorrotro.android.fido.asm.sdk.api.ASMRequest.RequestType;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticateIn;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticateOut;
import com.dorrotro.android.fido.asm.sdk.api.AuthenticatorInfo;
import com.dorrotro.android.fido.asm.sdk.api.DeregisterIn;
import com.dorrotro.android.fido.asm.sdk.api.GetRegistrationsOut;
import com.dorrotro.android.fido.asm.sdk.api.RegisterIn;
import com.dorrotro.android.fido.asm.sdk.api.RegisterOut;
import com.dorrotro.android.uaf.asm.api.GetDeviceIDIn;
import com.dorrotro.android.uaf.asm.api.GetDeviceIDOut;
import com.garletra.android.framework.types.TmException;

/**
 * One authenticator of one ASM module. Every operation is an ASM request through
 * AuthenticatorManager.executeAsmRequest; failures are TmExceptions.
 */
public class Authenticator {
    public AuthenticatorInfo mAuthnrInfo;
    public String mAuthnrID;
    private String mAsmModule;

    public Authenticator(AuthenticatorInfo authnrInfo, String authnrID, String asmModule) throws TmException {
        mAuthnrInfo = authnrInfo;
        mAuthnrID = authnrID;
        mAsmModule = asmModule;
    }

    public AuthenticatorInfo getAuthnrInfo() {
        return mAuthnrInfo;
    }

    public short getAttestationType() {
        return mAuthnrInfo.attestationTypes.get(0);
    }

    private Object execute(Object args, RequestType type, Class<?> outClass, String additionalData) {
        return AuthenticatorManager.executeAsmRequest(args, type, outClass, mAuthnrInfo.authenticatorIndex,
                mAsmModule, additionalData);
    }

    public boolean isRegistered(String appID) {
        GetRegistrationsOut out = (GetRegistrationsOut) execute(null, RequestType.GetRegistrations,
                GetRegistrationsOut.class, null);
        for (GetRegistrationsOut.AppRegistration reg : out.appRegs) {
            if (appID.equals(reg.appID) && !reg.keyIDs.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public RegisterOut register(RegisterIn in, String additionalData) {
        return (RegisterOut) execute(in, RequestType.Register, RegisterOut.class, additionalData);
    }

    public AuthenticateOut authenticate(AuthenticateIn in, String additionalData) {
        return (AuthenticateOut) execute(in, RequestType.Authenticate, AuthenticateOut.class, additionalData);
    }

    public GetDeviceIDOut getDeviceID(GetDeviceIDIn in) {
        return (GetDeviceIDOut) execute(in, RequestType.GetDeviceID, GetDeviceIDOut.class, null);
    }

    public void deregister(DeregisterIn in) {
        execute(in, RequestType.Deregister, null, null);
    }
}
