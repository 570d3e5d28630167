/*
 * Sets whether the status and navigation bars use the light appearance with dark icons. Each
 * public setter forwards to an Impl. The constructor always builds an Impl30 from the window's
 * WindowInsetsController and ignores the view. Impl30 changes the appearance in two places. When a
 * window is known, it sets or clears the matching legacy system UI visibility flag on the decor
 * view. It then sets or clears the matching bit through setSystemBarsAppearance.
 */
package compat;

import android.util.ArrayMap;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    public final Impl impl;

    public WindowInsetsControllerCompat(Window window, View view) {
        impl = new Impl30(window, this);
    }

    /**
     * If {@code true} then tell the system that the status bar should have a light background
     * and that dark system icons should be used on top of the status bar.
     */
    public void setAppearanceLightStatusBars(boolean isLight) {
        impl.setAppearanceLightStatusBars(isLight);
    }

    /**
     * If {@code true} then tell the system that the navigation bar should have a light background
     * and that dark system icons should be used on top of the navigation bar.
     */
    public void setAppearanceLightNavigationBars(boolean isLight) {
        impl.setAppearanceLightNavigationBars(isLight);
    }

    public static class Impl30 extends Impl {

        public final WindowInsetsController insetsController;
        public final ArrayMap<Object, WindowInsetsController.OnControllableInsetsChangedListener> listeners =
                new ArrayMap<>();
        /**
         * Null when Impl30 is built directly from a WindowInsetsController; the decor-view flag
         * updates are then skipped.
         */
        public Window window;
        public final WindowInsetsControllerCompat controllerCompat;


        public Impl30(Window window, WindowInsetsControllerCompat compat) {
            // Chains to the controller constructor first, so the window is assigned only
            // afterwards.
            this(window.getInsetsController(), compat);
            this.window = window;
        }

        public Impl30(WindowInsetsController insetsController, WindowInsetsControllerCompat compat) {
            this.insetsController = insetsController;
            controllerCompat = compat;
        }

        @Override
        public void setAppearanceLightStatusBars(boolean isLight) {
            if (isLight) {
                if (window != null) {
                    addSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                // setSystemBarsAppearance(appearance, mask) changes only the bits in mask. Passing
                // the flag as both arguments sets it, while appearance 0 with the same mask clears
                // it and leaves other appearance bits alone.
                insetsController.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            } else {
                if (window != null) {
                    removeSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                insetsController.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }

        @Override
        public void setAppearanceLightNavigationBars(boolean isLight) {
            if (isLight) {
                if (window != null) {
                    addSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
                insetsController.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            } else {
                if (window != null) {
                    removeSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
                insetsController.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }

        /**
         * Reads the decor view's current flags and ORs in the given ones, so other visibility
         * flags survive; window must be non-null, which both callers check.
         */
        public void addSystemUiVisibility(int flags) {
            View view = window.getDecorView();
            view.setSystemUiVisibility(view.getSystemUiVisibility() | flags);
        }

        /**
         * Clears only the given bits with AND NOT: current flags 0b1010 with flags 0b0010 leave
         * 0b1000.
         */
        public void removeSystemUiVisibility(int flags) {
            View view = window.getDecorView();
            view.setSystemUiVisibility(view.getSystemUiVisibility() & ~flags);
        }

    }

    /**
     * These methods throw if called; every instance this class creates is an Impl30, which
     * overrides both.
     */
    public static class Impl {
        public void setAppearanceLightStatusBars(boolean isLight) {
            throw null;
        }

        public void setAppearanceLightNavigationBars(boolean isLight) {
            throw null;
        }
    }
}
