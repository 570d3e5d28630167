package app.util;

import android.util.Log;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

/**
 * The app's one log facade over android.util.Log; every record is also offered to Fido2Log's observer.
 * The one-letter names are the same levels as the long ones: e error, w warn, i info, d debug.
 */
public class Logger2 {
    private static final String PREFIX = "Fido_";

    private static void write(int level, String tag, String msg, Throwable t) {
        String text = msg == null ? "null" : msg;
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        Log.println(level, PREFIX + tag, text);
        Fido2Log.log(level, tag, msg, t);
    }

    public static void verbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        write(Log.WARN, tag, msg, t);
    }

    public static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    public static void error(String tag, Throwable t) {
        write(Log.ERROR, tag, t == null ? null : t.getMessage(), t);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void severe(String tag, String msg) {
        error(tag, msg);
    }

    public static void exception(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void errorWithCause(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void errorWithException(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logError(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logError(String tag, Throwable t) {
        error(tag, t);
    }

    public static void logTrace(RequestTrace trace) {
        info("Http", trace.toString());
    }

    /** What one HTTP exchange sent and got, written by logTrace. */
    public static class RequestTrace {
        private final StringBuilder text = new StringBuilder();

        public RequestTrace(String url, String method) {
            text.append(method).append(' ').append(url);
        }

        public RequestTrace withHeadersAndCookies(Map<String, String> headers, Map<String, String> cookies) {
            text.append(" headers=").append(headers).append(" cookies=").append(cookies);
            return this;
        }

        public void setRequestBody(String body) {
            text.append(" body=").append(body);
        }

        public void setResponse(int code, String body, Map<String, List<String>> headers, List<HttpCookie> cookies) {
            text.append(" -> ").append(code).append(' ').append(body).append(" cookies=").append(cookies);
        }

        public void setError(Exception e) {
            text.append(" -> error ").append(e);
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }
}
