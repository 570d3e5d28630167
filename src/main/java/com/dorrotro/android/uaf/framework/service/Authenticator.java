package com.dorrotro.android.uaf.framework.service;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.dorrotro.android.R;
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
import com.garletra.android.framework.api.AuthenticatorApi;
import com.garletra.android.framework.api.DsmGetLogsOut;
import com.garletra.android.framework.api.GetStateIn;
import com.garletra.android.framework.api.GetStateOut;
import com.garletra.android.framework.api.GetUIOut;
import com.garletra.android.framework.api.SetStateIn;
import com.garletra.android.framework.service.Fido;
import com.garletra.android.framework.service.IAuthenticatorUIAdapter;
import com.garletra.android.framework.types.TmError;
import com.garletra.android.framework.types.TmException;

/**
 * One authenticator of one ASM module. Every operation is an ASM request through
 * AuthenticatorManager.executeAsmRequest; failures are TmExceptions. It is also the settings
 * screens' view of the authenticator: its Enabled state is kept in the "Preferences" under its ID.
 */
public class Authenticator implements IAuthenticatorUIAdapter {
    private static final String ACTION_SETTINGS = "OpenSettings";
    private static final String ACTION_CLEAR = "Deregister";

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

    @Override
    public String id() {
        return mAuthnrID;
    }

    @Override
    public Drawable icon() {
        if (mAuthnrInfo.icon == null) {
            return null;
        }
        byte[] png = Base64.decode(mAuthnrInfo.icon.substring(mAuthnrInfo.icon.indexOf(',') + 1), Base64.DEFAULT);
        return new BitmapDrawable(Fido.Instance().getResources(), BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    @Override
    public ComponentName serviceName() {
        return ComponentName.unflattenFromString(mAsmModule);
    }

    /**
     * An empty request removes every registration of the authenticator.
     */
    @Override
    public void deregister(com.garletra.android.framework.api.DeregisterIn din) {
        deregister(new DeregisterIn());
    }

    /**
     * The ASM's settings only where it has them; clearing the data asks for confirmation first.
     */
    @Override
    public GetUIOut getUI() {
        Context context = Fido.Instance();
        GetUIOut ui = new GetUIOut();
        ui.Title = mAuthnrInfo.title;
        ui.Text = mAuthnrInfo.description;
        ui.Icon = mAuthnrInfo.icon;
        if (mAuthnrInfo.hasSettings) {
            ui.Button.add(button(context.getString(R.string.manage_data), ACTION_SETTINGS, null));
        }
        ui.Button.add(button(context.getString(R.string.clear_data), ACTION_CLEAR,
                context.getString(R.string.confirm_clear_data)));
        return ui;
    }

    private static GetUIOut.Button button(String name, String action, String confirmText) {
        GetUIOut.Button button = new GetUIOut.Button();
        button.Name = name;
        button.Action = action;
        button.ConfirmText = confirmText;
        button.Enabled = true;
        return button;
    }

    @Override
    public void SetState(SetStateIn sin) {
        if (sin.State.Key != AuthenticatorApi.StateEnum.Enabled) {
            throw new TmException(TmError.Error.NOT_SUPPORTED, String.valueOf(sin.State.Key));
        }
        Fido.Instance().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean(mAuthnrID, "yes".equalsIgnoreCase(sin.State.Value)).commit();
    }

    /**
     * Setup is done once the authenticator holds a registration.
     */
    @Override
    public GetStateOut GetState(GetStateIn gsin) {
        boolean on;
        if (gsin.Key == AuthenticatorApi.StateEnum.Enabled) {
            on = isEnabled();
        } else {
            GetRegistrationsOut out = (GetRegistrationsOut) execute(null, RequestType.GetRegistrations,
                    GetRegistrationsOut.class, null);
            on = !out.appRegs.isEmpty();
        }
        GetStateOut state = new GetStateOut();
        state.Value = on ? "yes" : "no";
        return state;
    }

    @Override
    public void Execute(String param) {
        if (ACTION_SETTINGS.equals(param)) {
            execute(null, RequestType.OpenSettings, null, null);
        } else if (ACTION_CLEAR.equals(param)) {
            deregister(new DeregisterIn());
        } else {
            throw new TmException(TmError.Error.NOT_SUPPORTED, param);
        }
    }

    @Override
    public DsmGetLogsOut getDsmLogs() {
        throw new TmException(TmError.Error.NOT_SUPPORTED);
    }

    @Override
    public boolean isEnabled() {
        return Fido.isOn(mAuthnrID);
    }
}
