/*
 * A named Timer that remembers each scheduled task so cancel also cancels every task before
 * stopping the timer thread.
 */
package app.fido;

import android.util.ArraySet;

import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TimeoutTimer extends Timer {

    public final Set<TimerTask> scheduledTasks = new ArraySet<>();

    public TimeoutTimer() {
        super("TimeoutTimer");
    }

    @Override
    public void cancel() {
        for (TimerTask scheduledTask : scheduledTasks) {
            scheduledTask.cancel();
        }
        scheduledTasks.clear();

        super.cancel();
    }

    @Override
    public void schedule(TimerTask task, long delay) {
        super.schedule(task, delay);
        // The task is recorded only after super.schedule returns, so a task the timer rejects is
        // never tracked.
        scheduledTasks.add(task);
    }

    @Override
    public void schedule(TimerTask task, Date time) {
        super.schedule(task, time);
        scheduledTasks.add(task);
    }
}
