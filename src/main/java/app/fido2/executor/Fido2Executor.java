/*
 * Base for executors that carry one request, its Android context, an optional ActivityState, a
 * view of type L and a lifecycle state. The state starts INITIALIZED, and subclasses set RUNNING
 * when they start. release moves it to END and drops the view. Subclasses test isEnd before
 * reporting, so nothing is delivered after release.
 */
package app.fido2.executor;

import android.content.Context;

import com.garletra.fido2.client.ActivityState;

import app.util.Logger2;

public abstract class Fido2Executor<T, L> {
    public final Context context;
    public final T request;
    public final ActivityState activityState;
    public volatile ExecutorState state = ExecutorState.INITIALIZED;
    public volatile L view;

    public Fido2Executor(Context context, T request) {
        this.context = context;
        // The plain-context constructor leaves activityState null.
        this.activityState = null;
        this.request = request;
    }

    public Fido2Executor(ActivityState activityState, T request) {
        this.context = activityState.getContext();
        this.activityState = activityState;
        this.request = request;
    }

    public T getRequest() {
        return request;
    }

    public synchronized ExecutorState getState() {
        return state;
    }

    /**
     * 是否退出
     */
    public synchronized boolean isEnd() {
        return state == ExecutorState.END;
    }

    public synchronized boolean isInitialized() {
        return state == ExecutorState.INITIALIZED;
    }

    public void release() {
        Logger2.info("Fido2Executor", "release");
        this.state = ExecutorState.END;
        this.view = null;
    }

    public void setView(L view) {
        this.view = view;
    }

    /**
     * The current state is not checked, so any transition is accepted, including one out of END.
     */
    public synchronized void setState(ExecutorState newState) {
        Logger2.info("Fido2Executor", "setState:" + newState);
        this.state = newState;
    }

    public enum ExecutorState {
        INITIALIZED, RUNNING, END
    }
}
