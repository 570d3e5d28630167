/*
 * Queues usage events and hands them to the event reporter from AppContext on one lazily created
 * single-thread executor. postEvent wraps an operation and parameter map into an Event, onEvent
 * forwards it, and dispatchEvent fills in a missing source before queuing. The reporter is checked
 * before queuing and again on the worker thread, so events are dropped if no reporter is set at
 * either point.
 */
package app.support;

import app.util.Logger2;

import webauthn.Operation;

import core.AppContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * StatisticAgent passes events to the event reporter on a background thread.
 */
public final class StatisticAgent {

    private static final String TAG = "StatisticAgent";

    public static class Event {
        public volatile Operation source;
        private Map<String, Object> params;

        public Event(Operation source, Map<String, Object> params) {
            this.source = source;
            this.params = params;
        }
        public Event() { this(null, null); }

        /**
         * Null values are ignored and the map is created on first use, so an event built without
         * params keeps a null map until a non-null value arrives.
         */
        public synchronized void putParam(String key, Object value) {
            if (value == null) return;
            if (params == null) params = new HashMap<>();
            params.put(key, value);
        }
    }

    /**
     * Post event to the event reporter.
     * @param op Operation
     * @param params Params
     */
    public static void postEvent(Operation op, Map<String, Object> params) {
        onEvent(new Event(op, params));
    }

    /**
     * Report the event asynchronously.
     * @param event Event to report.
     */
    public static void onEvent(Event event) {
        dispatchEvent(event, null);
    }

    public static void dispatchEvent(Event event, Operation src) {
        if (AppContext.getEventReporter() == null) {
            return;
        }
        // An event without its own source takes src; onEvent passes null, so an event with no
        // source posted that way is dropped with a warning.
        if (event.source == null) {
            if (src == null) {
                Logger2.warning(TAG, "onEvent event is null");
                return;
            }
            event.source = src;
        }
        // Double-checked locking on the volatile field creates the executor once, so events run
        // one at a time in submission order.
        if (executor == null) {
            synchronized (StatisticAgent.class) {
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }
        executor.execute(() -> StatisticAgent.sendEvent(event));
    }

    private static void sendEvent(Event event) {
        try {
            // Hand the event to the reporter, if one is available
            if (AppContext.getEventReporter() == null) {
                return;
            }
            // Reporter exceptions are logged and swallowed so later events still run.
            AppContext.getEventReporter().report(event.source, event.params);
        } catch (Exception e) {
            Logger2.exception(TAG, "onEvent Exception", e);
        }
    }

    private static volatile ExecutorService executor;

}
