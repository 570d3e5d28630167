package core;

import android.app.Application;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import app.reset.ResetStrategy;
import webauthn.Operation;

/**
 * The process-wide FIDO2 context set up once by the Application: its context, the authenticator
 * reset strategy, the connector to the secure element and the scheduler.
 */
public final class AppContext {
    /** Carries one command to the secure element and returns its raw answer. */
    public interface Transport {
        byte[] sendData(byte[] data);
    }

    /** Receives usage events; none is registered in this app. */
    public interface EventReporter {
        void report(Operation operation, Map<String, Object> params);
    }

    private static Application application;
    private static ResetStrategy authenticatorReset;
    private static Transport teeConnector;
    private static ScheduledExecutorService scheduler;
    private static EventReporter eventReporter;

    private AppContext() {
    }

    /** Registers the app's parts and runs the reset strategy's launch step. */
    public static synchronized void register(Application app, ResetStrategy reset, Transport connector) {
        application = app;
        authenticatorReset = reset;
        teeConnector = connector;
        if (reset != null) {
            reset.onLaunch();
        }
    }

    public static void setScheduler(ScheduledExecutorService executor) {
        scheduler = executor;
    }

    public static Context get() {
        return application;
    }

    public static ResetStrategy getAuthenticatorReset() {
        return authenticatorReset;
    }

    public static Transport getTeeConnector() {
        return teeConnector;
    }

    public static EventReporter getEventReporter() {
        return eventReporter;
    }
}
