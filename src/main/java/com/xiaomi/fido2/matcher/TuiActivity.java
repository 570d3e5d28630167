/*
 * Runs one matcher operation inside a trusted UI session. On creation it starts a private handler
 * thread, then on that thread looks up the trusted UI binder service, builds a session task and
 * calls tuiOperate. tuiOperate packs the challenge, RP id and credential id held by the base
 * activity into a length-prefixed byte payload and sends it. It then maps the returned integer
 * status to a BiometricResult code and reports it through triggerCallback. onDestroy quits the
 * thread.
 */
package com.xiaomi.fido2.matcher;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Pair;

import remote.ITuiService;

import com.garletra.fido2.ui.activity.AbstractMatcherActivity;

import app.command.SessionCommand;
import app.command.SessionTask;
import app.command.TuiAppInfo;
import app.config.TrustedUiConfig;
import app.util.Logger2;
import auth.transport.BiometricResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class TuiActivity extends AbstractMatcherActivity implements TuiAppInfo {
    private static final String TAG = "TuiActivity";

    /**
     * Fixed 32-byte value that getUpdateInvokeData writes where the other payloads put
     * getChallenge(); its length also feeds that payload's size and header arithmetic.
     */
    private static final byte[] FAKE_CHALLENGE =
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0};
    /**
     * Written on the handler thread in onCreate and read by tuiOperate; volatile makes the written
     * value visible to any thread that reads it.
     */
    private volatile String appName;

    private ServiceConnection mServiceConn = null;


    private Handler mHandler;
    private HandlerThread mHandlerThread;

    /**
     * Must run before mHandler is used, as onCreate does, so the binder lookup and session work
     * stay off the main thread.
     */
    private void createThreadExecutor() {
        mHandlerThread = new HandlerThread(TuiActivity.class.getSimpleName());
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * quitSafely lets messages already due, such as the posted session work, finish before the
     * looper stops. The null check covers onDestroy running when the thread was never created.
     */
    private void destroyThreadExecutor(){
        if (mHandlerThread != null){
            mHandlerThread.quitSafely();
        }
    }

    /**
     * Builds the sign payload: a total-length int, the raw challenge, then the RP id, the
     * transaction text plus CRLF, and the credential id, each preceded by an int length. Returns
     * null if the challenge, RP id or credential id is missing. For example, a 32-byte challenge,
     * 5-byte RP id, 5-byte text and 16-byte id give a header of 4+32+4+5+4+5+4+16 = 74. ByteBuffer
     * defaults to big-endian, so no order call is needed.
     */
    private byte[] getAuthInvokeData() {
        if (getChallenge() == null || getRpId() == null || getCredentialId() == null) {
            return null;
        }
        byte[] pkgNameData = getRpId().getBytes(StandardCharsets.UTF_8);
        byte[] transDisplay = (getTransactionText() + "\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] pkgKeyId = getCredentialId();
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + getChallenge().length + 4
                + pkgNameData.length + 4 + transDisplay.length + 4 + pkgKeyId.length);
        buffer.putInt(4 + getChallenge().length + 4 + pkgNameData.length + 4 + transDisplay.length
                + 4 + pkgKeyId.length);
        buffer.put(getChallenge());
        buffer.putInt(pkgNameData.length);
        buffer.put(pkgNameData);
        buffer.putInt(transDisplay.length);
        buffer.put(transDisplay);
        buffer.putInt(pkgKeyId.length);
        buffer.put(pkgKeyId);
        return buffer.array();
    }

    /**
     * Builds the register payload: a total-length int, the raw challenge, then the RP id with an
     * int length prefix. Only the challenge is required, and a null RP id is sent as a zero-length
     * field. For example, a 32-byte challenge and RP id "a.com" give a header of 4+32+4+5 = 45.
     */
    private byte[] getRegInvokeData() {
        if (getChallenge() == null) {
            return null;
        }
        byte[] pkgNameData;
        if (getRpId() != null) {
            pkgNameData = getRpId().getBytes(StandardCharsets.UTF_8);
        } else {
            pkgNameData = new byte[]{};
        }
        ByteBuffer mBuffer = ByteBuffer.allocate(4 + 4 + getChallenge().length + 4 + pkgNameData.length);
        mBuffer.order(ByteOrder.BIG_ENDIAN);
        mBuffer.putInt(4 + getChallenge().length + 4 + pkgNameData.length);
        mBuffer.put(getChallenge());
        mBuffer.putInt(pkgNameData.length);
        mBuffer.put(pkgNameData);
        return mBuffer.array();
    }


    private Intent getServiceIntent() {
        final Intent result = new Intent();
        result.setPackage("com.miui.securitycenter");
        result.setAction("miui.intent.action.START_TVM");
        return result;
    }

    /**
     * Same layout as the sign payload but without the transaction text and with FAKE_CHALLENGE in
     * place of the challenge, so only the RP id and credential id are required.
     */
    private byte[] getUpdateInvokeData() {
        if (getRpId() == null || getCredentialId() == null) {
            return null;
        }
        byte[] bytes;
        bytes = getRpId().getBytes(StandardCharsets.UTF_8);
        byte[] pkgKeyId = getCredentialId();
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + FAKE_CHALLENGE.length + 4 + bytes.length
                + 4 + pkgKeyId.length);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(4 + FAKE_CHALLENGE.length + 4 + bytes.length + 4 + pkgKeyId.length);
        buffer.put(FAKE_CHALLENGE);
        buffer.putInt(bytes.length);
        buffer.put(bytes);
        buffer.putInt(pkgKeyId.length);
        buffer.put(pkgKeyId);
        return buffer.array();
    }

    /**
     * Runs on the handler thread. Sends the operation chosen by getOperation() through the task
     * with its command number and payload, then reports exactly one result through
     * triggerCallback.
     */
    private void tuiOperate(SessionTask task) {
        Logger2.debug(TAG, "execute tuiOperate::");
        // If getOperation() matches no case, this fallback reaches the default branch below and is
        // reported as ERROR with this text.
        Pair<Integer, String> result = new Pair<>(-1, "unknow error");
        switch (getOperation()) {
            case REG:
                Logger2.debug(TAG, "execute REG");
                result = task.runWithSession(appName, task.getRegisterAction(),
                        24, getRegInvokeData());
                break;
            case SIGN:
                Logger2.debug(TAG, "execute SIGN");
                result = task.runWithSession(appName, task.getAuthAction(),
                        25, getAuthInvokeData());
                break;
            case UPDATE:
                result = task.runWithSession(appName, task.getUpdateAction(),
                        28, getUpdateInvokeData());
                break;
            case SET_LOGO:
                // Only the session command variant can transmit a logo
                if (!(task instanceof SessionCommand)) {
                    // Status 1 maps to SUCCESS below, so non-SessionCommand tasks skip the logo
                    // step without failing the operation.
                    result = new Pair<>(1, "SUCCESS");
                    break;
                }
                result = ((SessionCommand) task).transmitBatchWithRetry(appName,
                        task.getPreAction(),
                        29, getLogoPackage());
                break;
            default:
                break;
        }

        // Status 1 means success, and the listed codes map to cancel, timeout and PIN outcomes.
        // Any other value, including the -1 fallback, becomes ERROR with its number and message in
        // the callback text. That branch returns early so triggerCallback runs only once.
        BiometricResult.ResultCode code;
        switch (result.first) {
            case 1:
                code = BiometricResult.ResultCode.SUCCESS;
                break;
            case 142:
                code = BiometricResult.ResultCode.CANCEL;
                break;
            case 144:
                code = BiometricResult.ResultCode.TIMEOUT;
                break;
            case 145:
                code = BiometricResult.ResultCode.PIN_NO_MATCH;
                break;
            case 146:
                code = BiometricResult.ResultCode.PIN_UN_SAFETY;
                break;
            case 147:
                code = BiometricResult.ResultCode.PIN_TOO_SHORT;
                break;
            case 148:
                code = BiometricResult.ResultCode.PIN_ERR_INPUT_1;
                break;
            case 149:
                code = BiometricResult.ResultCode.PIN_ERR_INPUT_2;
                break;
            case 150:
                code = BiometricResult.ResultCode.PIN_ERR_INPUT_3;
                break;
            case 151:
                code = BiometricResult.ResultCode.PIN_ERR_INPUT_4;
                break;
            case 152:
                code = BiometricResult.ResultCode.PIN_ERR_INPUT_5;
                break;
            case 153:
                code = BiometricResult.ResultCode.PIN_ERR_LOCKED;
                break;
            case 178:
                code = BiometricResult.ResultCode.PIN_ERR_INVALID_INPUT_PROTOCOL;
                break;
            case 173:
                code = BiometricResult.ResultCode.PIN_ERR_READ_FILE;
                break;
            case 171:
                code = BiometricResult.ResultCode.PIN_ERR_SHOW_TRANS_DATA;
                break;
            case 172:
                code = BiometricResult.ResultCode.PIN_ERR_SHOW_TUI;
                break;
            case 176:
                code = BiometricResult.ResultCode.PIN_ERR_WRITE_READ;
                break;
            case 175:
                code = BiometricResult.ResultCode.PIN_ERR_TRANSMISSION;
                break;
            case 174:
                code = BiometricResult.ResultCode.PIN_ERR_INVALID_INPUT_LENGTH;
                break;
            case 177:
                code = BiometricResult.ResultCode.PIN_ERR_FOUND_NOT_LOGO;
                break;
            default:
                code = BiometricResult.ResultCode.ERROR;
                triggerCallback(code, "Tui Module Error:" + result.first
                        + " -> " + result.second);
                return;
        }
        triggerCallback(code);
    }

    @Override
    public void cancelBiometric() {
    }

    @Override
    public byte[] getAppPackageName() {
        // Uses the platform default charset, unlike the explicit UTF-8 used for payload strings.
        return this.getPackageName().getBytes();
    }

    @Override
    public byte[] getAppSignSha256() {
        byte[] res = new byte[32];
        try {
            PackageManager pm = this.getPackageManager();
            byte[] sign = pm.getPackageInfo(
                    this.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES
            )
                    .signingInfo
                    .getSigningCertificateHistory()[0]
                    .toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA256");
            res = md.digest(sign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public byte[] getTuiAppBytes() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            createThreadExecutor();
            mHandler.post(()->{
                IBinder b = ServiceManager.getService("vendor.xiaomi.hardware.mitrustedui.IMiTrustedUIService/default");
                ITuiService mModule = ITuiService.Stub.asInterface(b);
                SessionTask task;
                // The configuration picks the session app identifier and the task type together.
                // Only SessionCommand can also send a logo.
                if (TrustedUiConfig.useNewTrustedApp()) {
                    appName = "69E4F326-D5CD-E780-3987619F04784525";
                    task = new SessionCommand(mModule, this);
                } else {
                    appName = "fidotuiapp";
                    task = new SessionTask(mModule, this);
                }
                tuiOperate(task);
            });
        } catch (Exception e) {
            Logger2.error(TAG, "start&bind service failed", e);
            triggerCallback(BiometricResult.ResultCode.ERROR);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyThreadExecutor();
    }
}
