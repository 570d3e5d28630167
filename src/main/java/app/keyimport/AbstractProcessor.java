package app.keyimport;

import android.content.Context;

import fido.client.api.TeeVersion;

import fido.passkey.PasskeyException;
import fido.passkey.PasskeyStatus;

import app.util.ByteUtils;
import app.util.Logger2;

import tee.communicator.AuthenticatorType;
import tee.communicator.TeeCommunicator;

import java.util.Objects;

/**
 * Passkey 处理器的公共基类：TA 版本校验、回调校验与 TA 调用。
 */
public abstract class AbstractProcessor<R, RC> {
    public final Context context;
    public RC callback;

    public AbstractProcessor(Context context) {
        this.context = context;
    }

    /**
     * 校验 TA 版本是否满足后续流程的最低要求
     *
     * @param teeVersion TA 版本号
     * @throws PasskeyException 当版本未知或低于要求时抛出
     */
    public void checkTeeVersion(TeeVersion teeVersion) throws PasskeyException {
        // A null version means the lookup failed (ERR_UNKNOWN), which is distinct from a known but
        // too-old TA (NOT_SUPPORT).
        if (teeVersion == null) {
            throw new PasskeyException(PasskeyStatus.ERR_UNKNOWN, "Get TeeVersion error");
        }
        if (teeVersion.getCode() < TeeVersion.CODE_201.getCode()) {
            throw new PasskeyException(PasskeyStatus.NOT_SUPPORT, "TeeVersion not supported");
        }
    }

    /**
     * 校验当前回调是否已经注册。
     *
     * @param data 本次处理的输入数据（未使用）
     */
    public void requireCallback(R data) {
        // setCallback must be called first. A null callback throws NullPointerException here,
        // before any TA work. data is ignored.
        Objects.requireNonNull(callback, "ResultCallback cannot be null");
    }

    /**
     * 以 PASSKEY 认证器类型和命令码为前缀拼接参数，并同步执行 TA 调用。
     *
     * @param commandCode command code
     * @param commandParams command params
     * @return command result
     */
    public final byte[] executeTa(byte commandCode, byte[] commandParams) {
        Logger2.info(AbstractProcessor.class.getSimpleName(), "executeTa");
        // Request layout is [PASSKEY code, commandCode, params...]. The call blocks the calling
        // thread until the TA answers.
        byte[] request = ByteUtils.concat(new byte[]{AuthenticatorType.PASSKEY.getCode(), commandCode}, commandParams);
        TeeCommunicator teeCommunicator = TeeCommunicator.fromBytes(request);
        return teeCommunicator.execute();
    }

    /**
     * 设置结果回调。
     *
     * @param callback result callback
     */
    public void setCallback(RC callback) {
        this.callback = callback;
    }
}
