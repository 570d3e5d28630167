/*
 * Stand-in for the vendor UI library's automatic display-density scaling (not served by any
 * registry): the app keeps the density the system gives it.
 */
package miuix.autodensity;

import android.app.Application;

public final class AutoDensityConfig {
    private AutoDensityConfig() {
    }

    public static void init(Application application) {
    }
}
