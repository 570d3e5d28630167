/*
 * Wraps the remote TUI service: builds session parameter blocks, forwards create, destroy, command
 * and show calls, and turns nonzero statuses into typed exceptions. It is also the callback object
 * handed to the service in createSession, and onNotify routes one notify ID to the listener's
 * onSuccess or onFailure. Session calls first check that the service and app info exist and that
 * both user strings are non-null. openSession, transmit and closeSession only delegate to
 * createSession, invokeCommand and destroySession.
 */
package app.command;

import android.hardware.common.NativeHandle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.ErrnoException;

import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;

import errors.BusyException;
import errors.ChannelBusyException;
import errors.CommandException;
import errors.ConnectionException;
import errors.InvalidInputException;
import errors.RecoverableException;
import errors.SessionException;
import app.util.Logger2;
import remote.ITuiService;
import remote.ITuiServiceBase;
import remote.TuiCommandInput;
import remote.TuiCommandOutput;
import remote.TuiSessionParams;

public class TuiSessionHandler extends ITuiServiceBase.Stub {

    public static final String TAG = TuiSessionHandler.class.getSimpleName();
    public final ITuiService service;
    public final TuiListener listener;
    public final TuiAppInfo appInfo;

    public TuiSessionHandler(ITuiService service, TuiListener listener, TuiAppInfo appInfo) {
        this.service = service;
        this.listener = listener;
        this.appInfo = appInfo;
    }

    /**
     * Builds a new handle from a clone of the ints and a dup of each descriptor, so the copy holds
     * its own descriptors. Null input gives null; if anything throws, the exception is printed and
     * the handle is returned with whatever was filled in so far.
     */
    public static NativeHandle copyNativeHandle(android.os.NativeHandle other) {
        if (other == null)
            return null;
        NativeHandle mHandle = new NativeHandle();
        try {
            FileDescriptor[] fds = other.getFileDescriptors();
            mHandle.ints = other.getInts().clone();
            mHandle.fds = new ParcelFileDescriptor[fds.length];
            for (int i = 0; i < fds.length; i++) {
                mHandle.fds[i] = ParcelFileDescriptor.dup(fds[i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mHandle;
    }

    /**
     * Writes two lowercase hex digits per byte with no separator, so {0x0a, (byte) 0xff} gives
     * "0aff".
     */
    public final String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public void createSession(String userInfo, String userInfoSignature) throws RemoteException, BusyException, RecoverableException, ChannelBusyException, ConnectionException {
        Logger2.e(TAG, "createSession Start::");
        // A missing service or app info is reported as ChannelBusyException, which SessionTask
        // maps to 11; null user strings raise ConnectionException, mapped to 12.
        if (service == null || appInfo == null) {
            throw new ChannelBusyException("createSession");
        }
        byte[] mFrontText = appInfo.getTuiAppBytes();
        if (userInfo == null || userInfoSignature == null) {
            throw new ConnectionException();
        }

        // Creation is the only call that sends the app's front text; destroy and show pass null
        // for it.
        TuiSessionParams sessionParams = buildSessionParams(userInfo, userInfoSignature, mFrontText, appInfo.getAppPackageName(), appInfo.getAppSignSha256(), null);
        // Copies a freshly constructed platform handle, so the service receives a handle with no
        // descriptors.
        NativeHandle handle = copyNativeHandle(new android.os.NativeHandle());
        // Passing this registers the handler as the callback that later reaches onNotify.
        int result = service.createSession(sessionParams, handle, this);
        Logger2.e(TAG, "Create Session Result:" + result);
        // The caller creates the session once more on this code.
        if (result == 268447765) {
            throw new RecoverableException();
        } else if (result != 0) {
            throw new BusyException("createSession", result);
        }

    }

    public void destroySession(String userInfo, String userInfoSignature) throws RemoteException, ChannelBusyException, ConnectionException {

        Logger2.e(TAG, "destroySession Start::");
        if (service == null || appInfo == null) {
            throw new ChannelBusyException("destroySession");
        }
        if (userInfo == null || userInfoSignature == null) {
            throw new ConnectionException();
        }
        // Destroy sends no front text and the default four-byte layout.
        TuiSessionParams sessionParams = buildSessionParams(userInfo, userInfoSignature, null, appInfo.getAppPackageName(),
                appInfo.getAppSignSha256(),
                null);
        service.destroySession(sessionParams);
    }

    public final TuiSessionParams buildSessionParams(String userInfo, String userInfoSignature, byte[] frontText, byte[] pkgName, byte[] signSha256, byte[] params) {
        TuiSessionParams sessionParams = new TuiSessionParams();
        // The buffer size is 64 * 1024 = 65536 bytes.
        sessionParams.bufferSize = 64 * 1024;
        sessionParams.userInfo = userInfo.getBytes(StandardCharsets.UTF_8);
        sessionParams.userInfoSignature = userInfoSignature.getBytes(StandardCharsets.UTF_8);
        // Null params become four zero bytes, so layoutLength is 4; supplied params keep their own
        // length.
        sessionParams.layoutData = params == null ? new byte[4] : params;
        sessionParams.layoutLength = sessionParams.layoutData.length;
        // Null front text becomes an empty array with length 0; otherwise the length is that of
        // the given array.
        sessionParams.frontText = frontText == null ? "".getBytes(StandardCharsets.UTF_8) : frontText;
        sessionParams.frontTextLength = frontText == null ? 0 : frontText.length;
        // Package name and signature are set only when supplied; otherwise the fields keep
        // whatever the new params object holds.
        if (pkgName != null) {
            sessionParams.packageName = pkgName;
        }
        if (signSha256 != null) {
            sessionParams.signSha256 = signSha256;
        }
        return sessionParams;
    }

    /**
     * The newer trusted app's names for the session calls: it shows its own screen while it
     * handles a command, so no showTui follows.
     */
    public void openSession(String userInfo, String userInfoSignature) throws RemoteException, ErrnoException, SessionException, BusyException, RecoverableException, ChannelBusyException, ConnectionException {
        createSession(userInfo, userInfoSignature);
    }

    public byte[] transmit(int commandId, byte[] params) throws RemoteException, InvalidInputException, CommandException {
        return invokeCommand(commandId, params);
    }

    public void closeSession(String userInfo, String userInfoSignature) throws RemoteException, ChannelBusyException, ConnectionException {
        destroySession(userInfo, userInfoSignature);
    }

    public byte[] invokeCommand(int commandId, byte[] params) throws RemoteException, InvalidInputException, CommandException {
        Logger2.e(TAG, "invokeCommand Start::");
        // Null params are rejected before any remote call; SessionTask maps this to 15.
        if (params == null) {
            throw new InvalidInputException();
        }
        TuiCommandInput request = new TuiCommandInput();
        request.commandId = commandId;
        request.data = params;
        request.dataLength = params.length;
        TuiCommandOutput response = new TuiCommandOutput();
        response.status = 0;
        // The output space is a fixed 128-byte array, and this array as left by the service is
        // what gets returned; checkResponse and checkResponseHeader read its first bytes.
        response.data = new byte[128];
        response.dataLength = response.data.length;
        // Logs the whole input payload in hex.
        Logger2.e(TAG, "START invokeCommand " + toHex(params));
        int rst = service.invokeCommand(request, response);
        // A nonzero status becomes CommandException with that status, which SessionTask stores
        // through getCode.
        if (rst != 0) {
            throw new CommandException("invokeCommand", rst);
        }
        return response.data;
    }

    public void showTui(String userInfo, String userInfoSignature) throws RemoteException, ChannelBusyException, ConnectionException, CommandException {
        // A plain show passes null, so buildSessionParams uses the default four-byte layout.
        showTuiWithLayout(userInfo, userInfoSignature, null);
    }

    public void showTuiWithLayout(String userInfo, String userInfoSignature, byte[] activityLayout) throws RemoteException, ChannelBusyException, ConnectionException, CommandException {
        Logger2.e(TAG, "showTui Start::");
        if (service == null || appInfo == null) {
            throw new ChannelBusyException("showTui");
        }
        if (userInfo == null || userInfoSignature == null) {
            throw new ConnectionException();
        }
        TuiSessionParams sessionParams = buildSessionParams(userInfo, userInfoSignature, null, appInfo.getAppPackageName(),
                appInfo.getAppSignSha256(),
                activityLayout);
        int result = service.showTui(sessionParams);
        Logger2.e(TAG, "Activity Layout Result:" + result);
        // A nonzero result is thrown as CommandException, as in invokeCommand.
        if (result != 0) {
            throw new CommandException("showTui", result);
        }
    }

    @Override
    public int getVersion() {
        // Returns 0, and getHash returns null; nothing in this file reads either value.
        return 0;
    }

    @Override
    public String getHash() {
        return null;
    }

    @Override
    public void onNotify(int notifyID, int notifyError) {
        Logger2.e(TAG, "Thread:" + Thread.currentThread().getId() + "notifyID:" + notifyID + "notifyError:" + notifyError);
        if (listener != null) {
            // Only notify ID 1048580 reaches the listener: an error of 0 calls onSuccess, which
            // sends a further command, and any other value goes to onFailure as the result code.
            // Other IDs are only logged, and with a null listener every notify is dropped.
            if (notifyID == 1048580) {
                if (notifyError == 0) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(notifyError);
                }
            }
        }

    }
}
