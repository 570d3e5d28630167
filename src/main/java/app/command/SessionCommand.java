/*
 * Sends commands to a remote service inside a session that is opened and closed around each call,
 * and turns every outcome into an integer result code plus a message. runWithSession sends one
 * payload and transmitBatchWithRetry sends several in order. Both open a session through the
 * handler, transmit, validate the first response byte with checkStatus, and close the session in a
 * finally block. Both write the inherited resultCode, resultMessage and sessionCreated fields and
 * draw on the inherited retry counters, so that state is shared by all calls on one instance.
 */
package app.command;

import android.os.RemoteException;
import android.system.ErrnoException;
import android.util.Pair;

import java.nio.ByteBuffer;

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

/**
 * Session命令
 */
public class SessionCommand extends SessionTask {

    /**
     * Tag passed to Logger2 when closing a session fails.
     */
    public static final String TAG2 = "c";


    /** The session calls go through the handler, which also hears the service's notifications. */
    private final TuiSessionHandler iTuiService = handler;

    /**
     * Field initializers run after this super call returns, so iTuiService reads the inherited
     * handler only once SessionTask's constructor has run.
     */
    public SessionCommand(ITuiService handler, TuiAppInfo channelSettings) {
        super(handler, channelSettings);
    }


    /*
     * buff[0]为设备返回状态字。
     * 0x00表示成功，其余值表示失败
     */
    private void checkStatus(byte[] buff) throws ResponseException {
        // buff must hold at least one byte, since only buff[0] is read. The values are signed
        // bytes: -76 through -64 and -47 through -42 map to fixed codes. Any other nonzero byte b
        // becomes b + 100, so 5 gives 105 and -1 gives 99. Zero passes without throwing.
        if (buff[0] == -76) {
            throw new ResponseException(142);
        } else if (buff[0] == -75) {
            throw new ResponseException(171);
        } else if (buff[0] == -74) {
            throw new ResponseException(144);
        } else if (buff[0] == -73) {
            throw new ResponseException(145);
        } else if (buff[0] == -72) {
            throw new ResponseException(146);
        } else if (buff[0] == -71) {
            throw new ResponseException(147);
        } else if (buff[0] == -70) {
            throw new ResponseException(172);
        } else if (buff[0] == -69) {
            throw new ResponseException(173);
        } else if (buff[0] == -68) {
            throw new ResponseException(174);
        } else if (buff[0] == -67) {
            throw new ResponseException(175);
        } else if (buff[0] == -66) {
            throw new ResponseException(176);
        } else if (buff[0] == -65) {
            throw new ResponseException(177);
        } else if (buff[0] == -64) {
            throw new ResponseException(178);
        } else if (buff[0] == -47) {
            throw new ResponseException(148);
        } else if (buff[0] == -46) {
            throw new ResponseException(149);
        } else if (buff[0] == -45) {
            throw new ResponseException(150);
        } else if (buff[0] == -44) {
            throw new ResponseException(151);
        } else if (buff[0] == -43) {
            throw new ResponseException(152);
        } else if (buff[0] == -42) {
            throw new ResponseException(153);
        } else if (buff[0] != 0) {
            // other status bytes are offset into the common error code range
            throw new ResponseException(buff[0] + 100);
        }
    }


    /**
     * All four action getters return the same name, "entry", so these hooks give SessionTask one
     * action for auth, register, pre and update.
     */
    @Override
    public String getAuthAction() {
        return "entry";
    }


    @Override
    public String getRegisterAction() {
        return "entry";
    }


    @Override
    public String getPreAction() {
        return "entry";
    }


    @Override
    public String getUpdateAction() {
        return "entry";
    }

    @Override
    public Pair<Integer, String> runWithSession(String appId, String cardNo, int cmd, byte[] dataBuff) {
        try {
            // sessionCreated is set only after openSession returns, so if opening throws, finally
            // does not try to close a session that never opened.
            iTuiService.openSession(appId, cardNo);
            sessionCreated = true;


            ByteBuffer paramBuffer = ByteBuffer.allocate(dataBuff.length + 4);
            paramBuffer.putInt(cmd);
            paramBuffer.put(dataBuff);
            // The raw dataBuff is sent with cmd, and the reply's first byte is a status that
            // checkStatus checks before success is recorded.
            byte[] resData = iTuiService.transmit(cmd, dataBuff);

            checkStatus(resData);
            // 1 is the success code. resultMessage is not touched, so on success it still holds
            // whatever it held before this call.
            resultCode = 1;
        } catch (ErrnoException e) {
            resultCode = 13;
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (ConnectionException e) {
            resultCode = 11;
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (ChannelBusyException e) {
            resultCode = 14;
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (RemoteException e) {
            resultCode = 10;
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (InvalidInputException e) {
            resultCode = 12;
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (CommandException e) {
            resultCode = e.getCode();
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (RecoverableException e) {
            e.printStackTrace();
            // retry once
            if (sessionRetryCount.getAndAdd(1) < 1) {
                // This method only increments sessionRetryCount, so one retry is allowed per
                // instance. The nested call reopens the session before this call's finally runs.
                // Its own finally closes the session and clears sessionCreated, so this finally
                // then skips closing.
                return runWithSession(appId, cardNo, cmd, dataBuff);
            }

            // With the retry used up, code 16 is set and resultMessage keeps its earlier value.
            resultCode = 16;
        } catch (BusyException e) {
            // wait and retry up to three times
            if (sleepRetryCount.getAndAdd(1) < 3) {
                try {
                    // Each busy retry first waits 800 ms, so three retries add at least 2.4 s. An
                    // interrupt only cuts the wait short; the retry still runs.
                    Thread.sleep(800L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                return runWithSession(appId, cardNo, cmd, dataBuff);
            }

            // getAndAdd returns 0, 1 and 2 for the three retries. The fourth BusyException, at
            // count 3, reports its own code and message.
            resultCode = e.getCode();
            resultMessage = e.getMessage();
        } catch (SessionException e) {
            resultCode = 15;
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (ResponseException e) {
            resultCode = e.getCode();
            resultMessage = e.getMessage();
            e.printStackTrace();
        } finally {
            // Close failures are logged and swallowed, so they never replace the result code set
            // above.
            if (sessionCreated) {
                try {
                    iTuiService.closeSession(appId, cardNo);
                    sessionCreated = false;
                } catch (Exception e) {
                    Logger2.error(TAG2, "Destroy Session failed,This exception is ignored");
                    e.printStackTrace();
                }
            }
        }


        // The pair is built from the inherited fields, so it reflects the last values written by
        // this call or by a nested retry.
        return new Pair<>(resultCode, resultMessage);
    }

    /**
     * Sends every payload in order with the same cmd inside one session. The first response that
     * fails checkStatus stops the loop, and payloads already sent are not undone. A retry resends
     * the whole batch from its first element. An empty batch just opens and closes the session and
     * reports 1.
     */
    public Pair<Integer, String> transmitBatchWithRetry(String appId, String cardNo, int cmd, byte[][] dataBuffBatch) {
        try {
            iTuiService.openSession(appId, cardNo);
            sessionCreated = true;

            for (byte[] dataBuff : dataBuffBatch) {
                byte[] resData = iTuiService.transmit(cmd, dataBuff);

                checkStatus(resData);
            }
            // Success is recorded only after every response in the batch passes checkStatus.
            resultCode = 1;
        } catch (ErrnoException e) {
            resultCode = 13;
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (ConnectionException e) {
            resultCode = 11;
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (ChannelBusyException e) {
            resultCode = 14;
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (RemoteException e) {
            resultCode = 10;
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (InvalidInputException e) {
            resultCode = 12;
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (CommandException e) {
            resultCode = e.getCode();
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (RecoverableException e) {
            e.printStackTrace();
            // retry once
            if (sessionRetryCount.getAndAdd(1) < 1) {
                // The same per-instance retry budget applies as in runWithSession. The nested call
                // reopens the session and closes it in its own finally.
                return transmitBatchWithRetry(appId, cardNo, cmd, dataBuffBatch);
            }

            resultCode = 16;
        } catch (BusyException e) {
            // wait and retry up to three times
            if (sleepRetryCount.getAndAdd(1) < 3) {
                try {
                    Thread.sleep(800L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                return transmitBatchWithRetry(appId, cardNo, cmd, dataBuffBatch);
            }

            resultCode = e.getCode();
            resultMessage = e.getMessage();
        } catch (SessionException e) {
            resultCode = 15;
            resultMessage = e.getMessage();
            e.printStackTrace();
        } catch (ResponseException e) {
            resultCode = e.getCode();
            resultMessage = e.getMessage();
            e.printStackTrace();
        } finally {
            if (sessionCreated) {
                try {
                    // Closes the single session shared by the whole batch. If closing throws,
                    // sessionCreated stays true.
                    iTuiService.closeSession(appId, cardNo);
                    sessionCreated = false;
                } catch (Exception e) {
                    Logger2.error(TAG2, "Destroy Session failed,This exception is ignored");
                    e.printStackTrace();
                }
            }
        }


        return new Pair<>(resultCode, resultMessage);
    }


}
