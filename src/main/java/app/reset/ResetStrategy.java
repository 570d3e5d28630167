/*
 * Lets subclasses decide when to reset authenticators, through the launch and command hooks.
 * executeReset sends a two-byte reset request, the authenticator code followed by 0x07, to each
 * authenticator type except PASSKEY. The requests are asynchronous and their results are only
 * logged, so executeReset returns before any finishes and failures never reach the caller.
 * isCredentialStoreEmpty reports true only when Fido2Cache has neither a reset flag nor local key
 * ids.
 */
package app.reset;

import android.content.Context;

import fido.client.api.ErrorException;

import app.util.ByteUtils;
import app.util.Logger2;

import fido2.Fido2Cache;

import tee.communicator.AuthenticatorType;
import tee.communicator.TeeCommunicator;

import core.AppContext;

/**
 * 认证器重置策略基类：向除 PASSKEY 外的各认证器发送 Reset 命令。
 */
public abstract class ResetStrategy {
    /** 应用启动时的重置处理 */
    public abstract void onLaunch();

    /** 收到命令时的重置处理 */
    public abstract void onReceiveCommand() throws ErrorException;

    public final void executeReset() {
        Logger2.info("AuthenticatorReset", "executeReset");
        for (AuthenticatorType authenticatorType : AuthenticatorType.values()) {
            if (authenticatorType != AuthenticatorType.PASSKEY) {
                // Each authenticator gets its own request, and one failure does not stop the
                // others.
                byte[] bytes = {authenticatorType.getCode(), (byte) 0x07};
                TeeCommunicator.fromBytes(bytes).executeAsync(new TeeCommunicator.ResultCallback() {
                    @Override
                    public void onSuccess(byte[] result) {
                        Logger2.info("AuthenticatorReset", "reset onResult:" + ByteUtils.toHexString(result));
                    }

                    @Override
                    public void onError(Exception exception) {
                        Logger2.logException("AuthenticatorReset", "reset onException", exception);
                    }
                });
            }
        }
    }

    // 判断是否需要清空 Passkey
    public final boolean isCredentialStoreEmpty() {
        // Both cache entries must be null for the result to be true.
        Context context = AppContext.get();
        return Fido2Cache.getResetFlagCache(context) == null && Fido2Cache.getLocalCacheKeyIds(context) == null;
    }
}
