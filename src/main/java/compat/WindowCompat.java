/*
 * Static entry points for a window. createController wraps the window in a
 * WindowInsetsControllerCompat, and setDecorFitsSystemWindows passes the flag unchanged to the
 * platform Window method through the nested Api30Impl.
 */
package compat;

import android.view.View;
import android.view.Window;

/**
 * Helper for accessing features in {@link Window}.
 */
public final class WindowCompat {

    public static WindowInsetsControllerCompat createController(Window window, View view) {
        return new WindowInsetsControllerCompat(window, view);
    }

    public static void setDecorFitsSystemWindows(Window window,
            boolean decorFitsSystemWindows) {
        Api30Impl.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
    }

    public static class Api30Impl {
        public static void setDecorFitsSystemWindows(Window window,
                boolean decorFitsSystemWindows) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows);
        }
    }

}
