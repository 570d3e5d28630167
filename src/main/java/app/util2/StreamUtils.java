package app.util2;

import app.util.Logger2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

/** Quiet close helpers: null is ignored and a failing close is only logged. */
public final class StreamUtils {

    private StreamUtils() {
    }

    /** Closes (and so flushes) the stream without throwing. */
    public static void closeStream(OutputStream out) {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            Logger2.warn("StreamUtils", "closeStream failed", e);
        }
    }

    /** Closes the reader without throwing. */
    public static void closeReader(Reader reader) {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (IOException e) {
            Logger2.warn("StreamUtils", "closeReader failed", e);
        }
    }
}
