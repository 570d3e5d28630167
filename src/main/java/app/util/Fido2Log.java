/*
 * Routes log records to one observer stored on a shared singleton: setObserver installs a non-null
 * observer, and log passes each record to it with the calling thread's id.
 */
package app.util;

import android.util.Log;

public final class Fido2Log {
  public static final Fido2Log instance = new Fido2Log();

  public interface LogObserver {
    void onLog(long tid, int level, String area, String msg, Throwable throwable);
  }

  public volatile LogObserver observer;

  public Fido2Log() {
  }

  public static synchronized void setObserver(LogObserver observerArg) {
    Log.d("Fido2Log", "setObserver");
    if (observerArg == null) {
      throw new NullPointerException("observer can't be null");
    } else {
      instance.observer = observerArg;
    }
  }

  public static boolean log(int level, String area, String msg, Throwable throwable) {
    // Read once so the check and the call use the same observer; false means none is set or it
    // threw, and the exception goes to the Android log instead.
    LogObserver cur = instance.observer;
    if (cur != null) {
      try {
        cur.onLog(Thread.currentThread().getId(), level, area, msg, throwable);
        return true;
      } catch (Exception e) {
        Log.e("Fido2Log", e.getMessage(), e);
      }
      return false;
    } else {
      return false;
    }
  }
}
