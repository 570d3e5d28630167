/*
 * Keeps named wall-clock timers in a static map. start records the current time under a name, and
 * end logs the elapsed milliseconds and drops that name. A repeated start or an end without a
 * start is only logged.
 */
package com.dorrotro.android.uaf.framework.service;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class TimeLog
{
    private static final String TAG = "TimeLog";
    private static Map<String, Integer> timeMap = new TreeMap<>();

    public static void end(String str)
    {
        if (timeMap.containsKey(str))
        {
            // Both readings are truncated to int in the same way, so int subtraction wraps and
            // still gives the true span when it is under about 24.8 days.
            int timePass = (int) System.currentTimeMillis() - timeMap.get(str);
            timeMap.remove(str);
            Log.e(TAG, "End of " + "\"" + str + "\" timer. Run in " + String.valueOf(timePass) + " millisecond(s)");
        } else
        {
            Log.e(TAG, "There is no " + "\"" + str + "\" timer running.");
        }
    }

    public static void start(String str)
    {
        if (!timeMap.containsKey(str))
        {
            timeMap.put(str, (int) System.currentTimeMillis());
            Log.e(TAG, "\"" + str + "\" timer started.");
        } else
        {
            Log.e(TAG, "\"" + str + "\" timer is already running.");
        }
    }

}
