/*
 * Supplies the device-specific hooks the TEE transport base class asks for. These are the matcher
 * for each auth method, an extra accepted user ID, an unsupported-authenticator code, passkey key
 * import and a passkey safety verdict.
 */
package com.xiaomi.fido2;

import tee.communicator.AbstractTeeTransport;
import tee.communicator.AuthenticatorType;

import android.accounts.Account;
import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;

import valtalin.DetectionRequest;
import valtalin.DetectionResponse;
import valtalin.NotifyData;

import app.auth2.AbstractMatcher;
import app.credential.CredentialPassProxy;
import app.util.Logger2;
import app.matcher.BiometricMatcher;
import app.matcher.PinMatcher;

import fido.client.api.RequestSource;

import java.util.HashMap;
import java.util.Map;

import miui.accounts.ExtraAccountManager;

import auth.transport.AuthMethod;

public class TeeTransport extends AbstractTeeTransport {
    private static final String TAG = "TeeTransport";

    public TeeTransport(Context context) {
        super(context);
    }

    @Override
    public Map<AuthMethod, AbstractMatcher> getMatcher() {
        // Every call builds a new map with new matchers: FINGER and INTERNAL each get their own
        // BiometricMatcher, and PIN gets a PinMatcher.
        Map<AuthMethod, AbstractMatcher> matcherMap = new HashMap<>();
        matcherMap.put(AuthMethod.FINGER, new BiometricMatcher(mContext));//指纹匹配
        matcherMap.put(AuthMethod.PIN, new PinMatcher(mContext));//本地PIN匹配
        matcherMap.put(AuthMethod.INTERNAL, new BiometricMatcher(mContext));//内部认证指纹匹配
        return matcherMap;
    }

    @Override
    public boolean isCorrectUserId(RequestSource source, String userId) {
        // The fixed account user ID is accepted only for PUBLIC or PRIVILEGED sources; every other
        // case defers to the base class.
        if ((RequestSource.PUBLIC == source || RequestSource.PRIVILEGED == source)
                && "account.xiaomi.com".equals(userId)) {
            return true;
        }
        return super.isCorrectUserId(source, userId);
    }

    @Override
    public byte[] notSupportAk() {
        String str = SystemProperties.get("vendor.xiaomi.trustedvm.version");
        Logger2.error(TAG, "vendor.xiaomi.trustedvm.version:" + str);
        // An unset property reads as empty, which yields a one-byte array holding
        // CERTIFICATE_PIN_TEE's code; a non-empty version yields null.
        return (TextUtils.isEmpty(str) ? new byte[]{AuthenticatorType.CERTIFICATE_PIN_TEE.getCode()} : null);
    }

    @Override
    public void passkeyNotify(NotifyData request) {
        CredentialPassProxy credentialPass = new CredentialPassProxy();
        credentialPass.importKeys(request.status, request.credentials);
        // The proxy is recycled straight after the import and not reused.
        credentialPass.recycle();
    }

    @Override
    public DetectionResponse passkeySafetyDetection(DetectionRequest request) {
        DetectionResponse response = new DetectionResponse();
        Account xiaomiAccount = ExtraAccountManager.getXiaomiAccount(mContext);
        Logger2.error(TAG, "passkeySafetyDetection>>>" + xiaomiAccount);
        // The evaluation ID is the account name, or null when no account is found; the response is
        // marked safe in both cases.
        response.setEvaluationId((xiaomiAccount == null ? null : xiaomiAccount.name));
        response.setSafe(true);
        return response;
    }
}
