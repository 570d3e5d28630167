/*
 * Provides a lazily created singleton that runs work either on the Android main thread or on a
 * pool of eight disk I/O threads. The two static executors forward each command through
 * getInstance, so they can be passed wherever an Executor is expected. Main-thread work runs
 * inline when the caller is already on the main thread, and is otherwise posted to a Handler
 * created on first use.
 */
package app.fido;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main-thread and disk I/O executors shared across the app.
 */
public final class AppExecutors {

    public static volatile AppExecutors instance;

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance, and the second check under the class lock keeps two racing threads from creating
     * two.
     */
    public static AppExecutors getInstance() {
        if (instance == null) {
            synchronized (AppExecutors.class) {
                if (instance == null) {
                    instance = new AppExecutors();
                }
            }
        }
        return instance;
    }
    public static final Executor mainExecutor = command -> runOnMainThread(command);

    public static final Executor diskExecutor = command -> runOnDiskThread(command);

    public final Object handlerLock = new Object();

    public volatile Handler mainHandler;

    public final ExecutorService diskIo = Executors.newFixedThreadPool(8, new ThreadFactory() {
        public final AtomicInteger threadCount = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // Threads are numbered from 0, so the first one is named fido2_disk_io_0.
            thread.setName("fido2_disk_io_" + threadCount.getAndIncrement());
            return thread;
        }
    });

    public static void runOnMainThread(Runnable runnable) {
        getInstance().postToMainThread(runnable);
    }

    public static void runOnDiskThread(Runnable runnable) {
        getInstance().executeOnDiskPool(runnable);

    }

    public void executeOnDiskPool(Runnable runnable) {
        diskIo.execute(runnable);
    }

    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public void postToMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            if (mainHandler == null) {
                synchronized (handlerLock) {
                    if (mainHandler == null) {
                        mainHandler = Handler.createAsync(Looper.getMainLooper());
                    }
                }
            }
            mainHandler.post(runnable);
        }
    }
}
