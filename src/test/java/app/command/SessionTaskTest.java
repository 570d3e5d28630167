package app.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.tui.TrustedUiService;

/** The trusted-UI PIN sessions of both trusted apps and the result codes they end in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionTaskTest {
    private final TrustedUiService tui = new TrustedUiService();
    private final TuiAppInfo app = new TuiAppInfo() {
        @Override
        public byte[] getTuiAppBytes() {
            return null;
        }

        @Override
        public byte[] getAppPackageName() {
            return "caller".getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public byte[] getAppSignSha256() {
            return new byte[32];
        }
    };

    private static byte[] payload(String... fields) {
        int length = 4 + 4 + 32;
        for (String field : fields) {
            length += 4 + field.length();
        }
        ByteBuffer buffer = ByteBuffer.allocate(length).putInt(length - 4).put(new byte[32]);
        for (String field : fields) {
            buffer.putInt(field.length()).put(field.getBytes(StandardCharsets.UTF_8));
        }
        return buffer.array();
    }

    private Pair<Integer, String> old(int command, byte[] data) {
        return new SessionTask(tui, app).runWithSession("fidotuiapp", "reg", command, data);
    }

    private Pair<Integer, String> newer(int command, byte[] data) {
        return new SessionCommand(tui, app).runWithSession("trusted-app", "entry", command, data);
    }

    @Test
    public void notifyingAppSetsThenChecksThePinAndReportsCancel() {
        tui.userEnters("204862");
        assertEquals(1, (int) old(24, payload("rp.example")).first);
        assertEquals("204862", tui.getPin());

        tui.userEnters("204863");
        assertEquals(145, (int) old(25, payload("rp.example", "tx", "id")).first);
        tui.userCancels();
        assertEquals(142, (int) old(25, payload("rp.example", "tx", "id")).first);
        tui.userEnters("204862");
        assertEquals(1, (int) old(25, payload("rp.example", "tx", "id")).first);
    }

    @Test
    public void newerAppMapsItsStatusBytes() {
        tui.userEnters("1234");
        assertEquals(147, (int) newer(24, payload("rp.example")).first);
        tui.userEnters("123456");
        assertEquals(146, (int) newer(24, payload("rp.example")).first);
        assertNull(tui.getPin());
        assertEquals(178, (int) newer(24, new byte[40]).first);

        tui.userEnters("204862");
        assertEquals(1, (int) newer(24, payload("rp.example")).first);
        tui.userEnters("204862");
        tui.userEnters("975310");
        assertEquals(1, (int) newer(28, payload("key", "data")).first);
        assertEquals("975310", tui.getPin());
        tui.userCancels();
        assertEquals(142, (int) newer(25, payload("rp.example", "tx", "id")).first);
    }
}
