package app.command;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util.Logger2;

/**
 * Hears the outcome of a shown trusted UI. onTuiShown waits on the calling thread until the
 * outcome has been recorded and onFinish has run, so the session is not closed before the user
 * has answered.
 */
public abstract class TuiListener {
    private static final long WAIT_SECONDS = 120;
    private final CountDownLatch finished = new CountDownLatch(1);

    public abstract void onSuccess();

    public abstract void onFailure(int code);

    /**
     * Returns when onFinish has run, or after WAIT_SECONDS with no outcome recorded.
     */
    public void onTuiShown() {
        try {
            if (!finished.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
                Logger2.warn("TuiListener", "no outcome from the trusted UI");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void onFinish() {
        finished.countDown();
    }
}
