/*
 * Keeps one TimerState per thread. currentNanos reads System.nanoTime, stores the reading in the
 * calling thread's TimerState and returns it, so each thread sees only its own last reading.
 */
package app.animation2;

import android.view.animation.AnimationUtils;

public class AnimationTimer extends AnimationUtils {
    public static ThreadLocal<TimerState> timers =
            new ThreadLocal<TimerState>() {
                @Override
                public TimerState initialValue() {
                    return new TimerState();
                }
            };
    public static long currentNanos() {
        TimerState timerState = timers.get();
        timerState.nanos = System.nanoTime();
        return timerState.nanos;
    }
    public static class TimerState {
        public long nanos;
    }
}
