/*
 * Launch only logs; every received command runs executeReset on all authenticators except PASSKEY.
 */
package app.reset;

import app.util.Logger2;

/**
 * 默认行为：启动时不重置，仅在收到命令时执行重置。
 */
public final class DefaultReset extends ResetStrategy {
    @Override
    public void onLaunch() {
        Logger2.info("DefaultReset", "onApplicationLaunch");
    }

    @Override
    public void onReceiveCommand() {
        Logger2.info("DefaultReset", "onReceiveCommand");
        executeReset();
    }
}
