package compat;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

/**
 * Static helpers that route key events either to a super-dispatch callback or through ViewCompat.
 */
public class KeyEventDispatcher {

    /**
     * Passes the key event to {@code callback}'s {@code superDispatchKeyEvent}.
     *
     * @param event The key event to be dispatched.
     * @return The result of {@code superDispatchKeyEvent}, or {@code false} if
     * {@code callback} is {@code null}.
     */
    @SuppressLint("LambdaLast")
    public static boolean dispatchKeyEventWithCallback(SuperKeyEventDispatcher
            callback, View component, Window.Callback view, KeyEvent event) {
        // A missing callback reports the event as unhandled instead of throwing.
        if (callback == null) {
            return false;
        }
        return callback.superDispatchKeyEvent(event);

    }

    /**
     * Hands the key event for {@code component} to {@link ViewCompat} before the
     * view hierarchy handles it.
     *
     * @param event The key event to be dispatched.
     * @return Returns {@code true} if the event was handled, {@code false} otherwise.
     */
    public static boolean dispatchKeyEvent(View component, KeyEvent event) {
        // The event goes to ViewCompat before the view hierarchy sees it, and its answer is
        // returned unchanged.
        return ViewCompat.dispatchUnhandledKeyEventBeforeHierarchy(component, event);
    }

    /**
     * Something which can run a dispatcher's {@code super.dispatchKeyEvent}
     * implementation. Such a reference is passed to {@link #dispatchKeyEventWithCallback}.
     *
     * @see #dispatchKeyEventWithCallback
     */
    public interface SuperKeyEventDispatcher {
        /**
         * Returns true when the event was consumed.
         */
        boolean superDispatchKeyEvent(KeyEvent event);
    }
}
