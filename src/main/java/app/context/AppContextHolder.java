package app.context;

import android.content.Context;

/** Holds the application's context for code that is handed none. */
public final class AppContextHolder {
    private static volatile Context context;

    private AppContextHolder() {
    }

    public static void attach(Context ctx) {
        context = ctx;
    }

    /** Keeps the application context of what was attached, so no component is held. */
    public static void initialize() {
        Context ctx = context;
        if (ctx != null && ctx.getApplicationContext() != null) {
            context = ctx.getApplicationContext();
        }
    }

    public static Context getContext() {
        return context;
    }
}
