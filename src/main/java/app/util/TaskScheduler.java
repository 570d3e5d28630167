package app.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** The app's one scheduler for background and delayed work, on daemon threads. */
public final class TaskScheduler {
    private static volatile ScheduledExecutorService scheduler;

    private TaskScheduler() {
    }

    public static ScheduledExecutorService getScheduler() {
        if (scheduler == null) {
            synchronized (TaskScheduler.class) {
                if (scheduler == null) {
                    scheduler = Executors.newScheduledThreadPool(2, r -> {
                        Thread t = new Thread(r, "fido-scheduler");
                        t.setDaemon(true);
                        return t;
                    });
                }
            }
        }
        return scheduler;
    }
}
