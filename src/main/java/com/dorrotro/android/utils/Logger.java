package com.dorrotro.android.utils;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Log facade of the UAF half over android.util.Log, with named timers; setLogEnabled turns it on and off. */
public class Logger {
    private static volatile boolean enabled = true;
    private static final Map<String, Long> TIMERS = new HashMap<>();

    public static void setLogEnabled(boolean on) {
        enabled = on;
    }

    private static void write(int level, String tag, String msg, Throwable t) {
        if (enabled) {
            Log.println(level, tag, t == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(t));
        }
    }

    public static void v(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    public static void w(String tag, Throwable t) {
        write(Log.WARN, tag, String.valueOf(t), t);
    }

    public static void e(String tag, Throwable t) {
        write(Log.ERROR, tag, String.valueOf(t), t);
    }

    public static void startTimer(String tag, String name) {
        synchronized (TIMERS) {
            TIMERS.put(tag + '/' + name, SystemClock.elapsedRealtime());
        }
    }

    public static void endTimer(String tag, String name) {
        Long start;
        synchronized (TIMERS) {
            start = TIMERS.remove(tag + '/' + name);
        }
        if (start != null) {
            d(tag, name + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
