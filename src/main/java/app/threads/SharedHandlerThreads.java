/*
 * Shares named HandlerThread loopers between callers. acquireLooper starts a thread for a new name
 * or bumps the count of an existing one. releaseLooper lowers the count and stops the thread at
 * zero. Both methods are synchronized on the class, so the map and the counts change under one
 * lock. Each acquire needs one matching release.
 */
package app.threads;

import android.os.HandlerThread;
import android.os.Looper;
import android.util.ArrayMap;

import java.util.Map;

public class SharedHandlerThreads {
    // Reference-counted handler threads, shared by name.
    public static final Map<String, ThreadEntry> threads = new ArrayMap<>();

    /**
     * The first caller for a name creates an entry with a count of 1 and a running thread. Later
     * callers add 1. For example, acquiring "io" twice leaves the count at 2.
     */
    public static synchronized Looper acquireLooper(String name) {
        ThreadEntry entry = threads.get(name);
        if (entry == null) {
            entry = new ThreadEntry(name);
            threads.put(name, entry);
        } else {
            entry.refCount++;
        }
        // HandlerThread.getLooper blocks until the new thread has prepared its looper, so the
        // returned Looper is ready to use.
        return entry.thread.getLooper();
    }

    public static synchronized void releaseLooper(String name) {
        ThreadEntry entry = threads.get(name);
        // A release for a name that has no entry is ignored. This covers extra releases after the
        // thread has already been removed.
        if (entry != null) {
            entry.refCount--;
            // At zero the entry is removed before the quit, so the next acquire of the same name
            // starts a fresh thread. quitSafely lets the messages already due finish first.
            if (entry.refCount == 0) {
                threads.remove(name);
                entry.thread.quitSafely();
            }
        }
    }

    public static class ThreadEntry {
        /**
         * Starts at 1 because the constructor runs only for the caller that first acquires the
         * name.
         */
        public int refCount = 1;
        public final HandlerThread thread;

        public ThreadEntry(String name) {
            thread = new HandlerThread(name);
            thread.start();
        }
    }
}
