/*
 * Runs one command inside a session on a remote TUI service and turns each failure into an integer
 * result code and a message. runWithSession creates the session, sends the command, checks the
 * first response byte and asks the service to show its UI. Its finally block then destroys any
 * session this attempt opened. The handler built in the constructor is also the service's callback
 * object. A notify therefore ends in onSuccess or onFailure here, which store a code and call
 * onFinish.
 */
package app.command;

import android.os.RemoteException;
import android.system.ErrnoException;
import android.util.Pair;

import java.util.concurrent.atomic.AtomicInteger;

import errors.BusyException;
import errors.ChannelBusyException;
import errors.CommandException;
import errors.ConnectionException;
import errors.InvalidInputException;
import errors.RecoverableException;
import errors.ResponseException;
import errors.SessionException;
import app.util.Logger2;
import remote.ITuiService;

public class SessionTask extends TuiListener {

    public static final String TAG = "d";
    public final TuiSessionHandler handler;
    /**
     * Both retry counters belong to the instance and nothing here resets them, so the retry budget
     * in runWithSession covers every call made on one object.
     */
    public volatile AtomicInteger sessionRetryCount = new AtomicInteger(0);
    public volatile AtomicInteger sleepRetryCount = new AtomicInteger(0);
    /**
     * Stays -1 until some path stores a code; a run in which nothing throws returns whatever value
     * is already here.
     */
    public volatile int resultCode = -1;
    public volatile String resultMessage = "";
    /**
     * Set only after createSession returns, so the finally block in runWithSession destroys a
     * session only when one was actually opened.
     */
    public volatile boolean sessionCreated = false;

    public SessionTask(ITuiService tuiService, TuiAppInfo appInfo) {
        // Passing this as the listener is what links the handler's notify callback back to
        // onSuccess and onFailure below.
        handler = new TuiSessionHandler(tuiService, this, appInfo);
    }

    @Override
    public void onFailure(int code) {
        this.resultCode = code;
        onFinish();
    }

    @Override
    public void onSuccess() {
        try {
            byte[] result = this.handler.invokeCommand(26, new byte[]{0x0, 0x0, 0x0, 0x1, 0x01});
            checkResponseHeader(result);
            this.resultCode = 1;
        } catch (RemoteException e) {
            this.resultCode = 10;
            this.resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (InvalidInputException e) {
            this.resultCode = 15;
            this.resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (CommandException e) {
            this.resultCode = e.getCode();
            this.resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (ResponseException e) {
            this.resultCode = e.getCode();
            this.resultMessage = e.getMessage();
            e.printStackTrace();
        } finally {
            onFinish();
        }

    }

    public final void checkResponse(byte[] response) throws ResponseException {
        // Only byte 0 is checked, and a mismatch becomes 100 plus that byte: a first byte of 0x05
        // yields 105. Bytes are signed, so 0x90 (-112) yields -12.
        if (response[0] != 0x11) {
            throw new ResponseException(response[0] + 100);
        }

    }

    public final void checkResponseHeader(byte[] header) throws ResponseException {
        if (header[0] != 0x11) {
            throw new ResponseException(header[0] + 100);

        }
        // The second byte uses offset 140, so 0x02 yields 142.
        if (header[1] != 0x03) {
            throw new ResponseException(header[1] + 140);

        }

    }

    /**
     * Returns null, while the other three action hooks return fixed strings; subclasses can
     * override any of them.
     */
    public String getPreAction() {
        return null;
    }

    public String getRegisterAction() {
        return "reg";
    }

    public String getAuthAction() {
        return "auth";
    }

    public String getUpdateAction() {
        return "update";
    }

    public Pair<Integer, String> runWithSession(String userInfo, String sessionKey, int command, byte[] in) {
        try {
            // No call below declares these exceptions; these lines keep their handlers legal.
            if (false) {
                throw (ErrnoException) null;
            }
            if (false) {
                throw (SessionException) null;
            }
            // createSession is the only call here that throws BusyException or
            // RecoverableException, so a retry always starts before a session exists and this
            // attempt's finally block has nothing to destroy.
            this.handler.createSession(userInfo, sessionKey);
            sessionCreated = true;
            byte[] response = this.handler.invokeCommand(command, in);
            checkResponse(response);
            this.handler.showTui(userInfo, sessionKey);
            onTuiShown();
        } catch (CommandException e) {
            this.resultCode = e.getCode();
            this.resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (BusyException e) {
            // getAndAdd returns the old count, so counts 0, 1 and 2 retry after an 800 ms pause
            // and the next busy result stores the service's code: at most four busy attempts over
            // the instance's life. An interrupted sleep is only printed and the retry still
            // happens.
            if (sleepRetryCount.getAndAdd(1) < 3) {
                try {
                    Thread.sleep(800L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return runWithSession(userInfo, sessionKey, command, in);
            } else {
                this.resultCode = e.getCode();
                this.resultMessage = e.getMessage();
            }
        } catch (ChannelBusyException e) {
            this.resultCode = 11;
            this.resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (RecoverableException e) {
            e.printStackTrace();
            // Only the first RecoverableException on this instance retries, with no pause; any
            // later one records 16 and leaves the message unchanged.
            if (sessionRetryCount.getAndAdd(1) < 1) {
                return runWithSession(userInfo, sessionKey, command, in);
            } else {
                this.resultCode = 16;
            }
        } catch (ConnectionException e) {
            this.resultCode = 12;
            this.resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (InvalidInputException e) {
            this.resultCode = 15;
            this.resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (SessionException e) {
            this.resultCode = 14;
            this.resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (ResponseException e) {
            this.resultCode = e.getCode();
            this.resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (RemoteException e) {
            this.resultCode = 10;
            this.resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (ErrnoException e) {
            this.resultCode = 13;
            this.resultMessage = e.getMessage();
            e.printStackTrace();
        } finally {
            // A failed destroy is logged and swallowed, so it never changes the result, but
            // sessionCreated then stays true.
            if (sessionCreated) {
                try {
                    handler.destroySession(userInfo, sessionKey);
                    sessionCreated = false;
                } catch (Exception ex) {
                    Logger2.e(TAG, "Destroy Session failed,This exception is ignored");
                    ex.printStackTrace();
                }
            }
        }
        // Retry paths return the nested call's pair directly; this line returns the code and
        // message stored by this attempt.
        return new Pair<>(this.resultCode, this.resultMessage);
    }
}
