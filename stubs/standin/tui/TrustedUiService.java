/*
 * Stand-in for the device's trusted-UI service (a vendor HAL that draws a PIN pad on the secure
 * display; no such device here). It keeps the user's certificate PIN as the trusted app would:
 * registering sets it (or, once set, asks for it), signing asks for it, updating asks for the
 * current PIN and then the new one. What the user does on the pad comes from userEnters and
 * userCancels, in order; with nothing within PAD_SECONDS the entry times out.
 *
 * Two trusted apps are served: "fidotuiapp" prepares with a command, shows the pad on showTui and
 * reports the outcome through the session callback (command 26 then reads the confirmation);
 * any other trusted app shows the pad while it handles the command and answers a status byte.
 */
package standin.tui;

import android.hardware.common.NativeHandle;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import remote.ITuiService;
import remote.ITuiServiceBase;
import remote.TuiCommandInput;
import remote.TuiCommandOutput;
import remote.TuiSessionParams;

public class TrustedUiService extends ITuiService.Stub {
    public static final int NOTIFY_ENTRY_FINISHED = 0x100004;
    private static final String NOTIFYING_APP = "fidotuiapp";
    private static final int PAD_SECONDS = 60;
    private static final int OK = 1;
    private static final int CANCELLED = 142;
    private static final int TIMED_OUT = 144;
    private static final int PIN_NO_MATCH = 145;
    private static final int PIN_UN_SAFETY = 146;
    private static final int PIN_TOO_SHORT = 147;
    private static final int INVALID_INPUT = 178;
    private static final String CANCEL = "\u0000cancel";

    private final BlockingQueue<String> userActions = new LinkedBlockingQueue<>();
    private final List<byte[]> logo = new ArrayList<>();
    private volatile String pin;
    private String sessionApp;
    private ITuiServiceBase callback;
    private int preparedCommand;
    private int lastOutcome;

    public void userEnters(String digits) {
        userActions.add(digits);
    }

    public void userCancels() {
        userActions.add(CANCEL);
    }

    public String getPin() {
        return pin;
    }

    public synchronized List<byte[]> getLogo() {
        return new ArrayList<>(logo);
    }

    @Override
    public synchronized int createSession(TuiSessionParams params, NativeHandle handle, ITuiServiceBase cb) {
        sessionApp = new String(params.userInfo, StandardCharsets.UTF_8);
        callback = cb;
        preparedCommand = 0;
        lastOutcome = 0;
        return 0;
    }

    @Override
    public synchronized int destroySession(TuiSessionParams params) {
        sessionApp = null;
        callback = null;
        return 0;
    }

    @Override
    public int invokeCommand(TuiCommandInput input, TuiCommandOutput output) {
        String app;
        synchronized (this) {
            app = sessionApp;
        }
        if (app == null) {
            return -1;
        }
        if (NOTIFYING_APP.equals(app)) {
            if (input.commandId == 26) {
                // The confirmation of the last entry: 0x11, then 0x03 for a success.
                output.data[0] = 0x11;
                output.data[1] = (byte) (lastOutcome == OK ? 0x03 : 0x01);
                return 0;
            }
            int check = checkPayload(input.commandId, input.data);
            preparedCommand = check == OK ? input.commandId : 0;
            output.data[0] = check == OK ? 0x11 : (byte) (check - 100);
            return 0;
        }
        int outcome = checkPayload(input.commandId, input.data);
        if (outcome == OK) {
            outcome = input.commandId == 29 ? keepLogo(input.data) : runPad(input.commandId);
        }
        output.data[0] = statusByte(outcome);
        return 0;
    }

    @Override
    public int showTui(TuiSessionParams params) {
        final int command;
        final ITuiServiceBase cb;
        synchronized (this) {
            command = preparedCommand;
            cb = callback;
        }
        if (command == 0 || cb == null) {
            return -1;
        }
        new Thread(() -> {
            int outcome = runPad(command);
            synchronized (TrustedUiService.this) {
                lastOutcome = outcome;
            }
            cb.onNotify(NOTIFY_ENTRY_FINISHED, outcome == OK ? 0 : outcome);
        }, "TrustedUiPad").start();
        return 0;
    }

    /**
     * Layouts: an int counting what follows, a 32-byte challenge, then length-prefixed fields; the
     * count includes a 4-byte slot for the challenge's length, which trails the fields.
     */
    private static int checkPayload(int command, byte[] data) {
        int fields;
        if (command == 24) {
            fields = 1;
        } else if (command == 25) {
            fields = 3;
        } else if (command == 28) {
            fields = 2;
        } else if (command == 29) {
            return data != null && data.length > 0 ? OK : INVALID_INPUT;
        } else {
            return INVALID_INPUT;
        }
        if (data == null || data.length < 4 + 32) {
            return INVALID_INPUT;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        if (buffer.getInt() != data.length - 4) {
            return INVALID_INPUT;
        }
        buffer.position(buffer.position() + 32);
        for (int i = 0; i < fields; i++) {
            if (buffer.remaining() < 4) {
                return INVALID_INPUT;
            }
            int length = buffer.getInt();
            if (length < 0 || length > buffer.remaining()) {
                return INVALID_INPUT;
            }
            buffer.position(buffer.position() + length);
        }
        return buffer.remaining() == 4 ? OK : INVALID_INPUT;
    }

    private synchronized int keepLogo(byte[] chunk) {
        logo.add(chunk.clone());
        return OK;
    }

    /** Registration (24) sets the PIN or checks it once set, signing (25) checks it, updating (28) changes it. */
    private int runPad(int command) {
        String entered = awaitUser();
        if (entered == null) {
            return TIMED_OUT;
        }
        if (entered.equals(CANCEL)) {
            return CANCELLED;
        }
        String current = pin;
        if (command == 24 && current == null) {
            return setPin(entered);
        }
        if (!entered.equals(current)) {
            return PIN_NO_MATCH;
        }
        if (command != 28) {
            return OK;
        }
        String next = awaitUser();
        if (next == null) {
            return TIMED_OUT;
        }
        return next.equals(CANCEL) ? CANCELLED : setPin(next);
    }

    private int setPin(String entered) {
        if (entered.length() < 6 || !entered.chars().allMatch(Character::isDigit)) {
            return PIN_TOO_SHORT;
        }
        int step = entered.charAt(1) - entered.charAt(0);
        boolean guessable = Math.abs(step) <= 1;
        for (int i = 2; i < entered.length() && guessable; i++) {
            guessable = entered.charAt(i) - entered.charAt(i - 1) == step;
        }
        if (guessable) {
            return PIN_UN_SAFETY;
        }
        pin = entered;
        return OK;
    }

    private String awaitUser() {
        try {
            return userActions.poll(PAD_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static byte statusByte(int outcome) {
        switch (outcome) {
            case OK:
                return 0x00;
            case CANCELLED:
                return (byte) 0xB4;
            case TIMED_OUT:
                return (byte) 0xB6;
            case PIN_NO_MATCH:
                return (byte) 0xB7;
            case PIN_UN_SAFETY:
                return (byte) 0xB8;
            case PIN_TOO_SHORT:
                return (byte) 0xB9;
            default:
                return (byte) 0xC0;
        }
    }
}
