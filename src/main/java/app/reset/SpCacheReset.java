/*
 * On launch, resets only when isCredentialStoreEmpty is true. A received command always throws
 * NOT_SUPPORTED_ERR and never resets.
 */
package app.reset;

import webauthn.ErrorCode;

import fido.client.api.ErrorException;

import app.util.Logger2;

/**
 * 启动时若本地缓存为空则执行重置；不支持通过命令重置。
 */
public final class SpCacheReset extends ResetStrategy {
    @Override
    public void onLaunch() {
        Logger2.info("SpCacheReset", "onApplicationLaunch");
        if (isCredentialStoreEmpty()) {
            executeReset();
        }
    }

    @Override
    public void onReceiveCommand() throws ErrorException {
        Logger2.info("SpCacheReset", "onReceiveCommand");
        throw new ErrorException(ErrorCode.NOT_SUPPORTED_ERR, "reset cache");
    }
}
