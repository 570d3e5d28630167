/*
 * Tracks, for one child view, which ancestor accepted its nested scroll, and forwards scroll and
 * fling events to that ancestor through ViewParentCompat. Parents are kept per input type in two
 * fields, 0 for touch and 1 for non-touch. Every dispatch returns early when nesting is disabled
 * or no parent is recorded for the type. A scroll sequence needs startNestedScroll first, which
 * walks up the ancestors and records the first that accepts. Pre-scroll, scroll and fling
 * dispatches follow, and stopNestedScroll then notifies and clears the parent. A two-int scratch
 * array is created lazily and shared between calls.
 */
package compat;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    /**
     * Ancestor that accepted a non-touch (type 1) nested scroll; null when none is active.
     */
    public ViewParent parentNonTouch;
    /**
     * Ancestor that accepted a touch (type 0) nested scroll; null when none is active.
     */
    public ViewParent parentTouch;
    public int[] tmpOffset;
    public final View view;
    public boolean nestedScrollingEnabled;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /**
     * Flings go only to the touch-type parent; the result is the parent's answer, or false when
     * nesting is disabled or no touch parent is recorded.
     */
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(0);
            if (parent != null) {
                return ViewParentCompat.onNestedFling(parent, view, velocityX,
                        velocityY,
                        consumed);
            }
        }
        return false;
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(0);
            if (parent != null) {
                return ViewParentCompat.onNestedPreFling(parent, view, velocityX,
                        velocityY);
            }
        }
        return false;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, 0);
    }

    /**
     * Gives the parent first claim on a scroll. The consumed array, or the shared scratch array
     * when none is passed, is reset to 0,0 before the parent fills it. True is returned only if
     * the parent consumed distance on either axis. offsetInWindow ends up holding how far the view
     * moved in its window during the call: with the view at (10, 40) before and (10, 25) after, it
     * reads (0, -15).
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow,
            int type) {
        int startX = 0;
        int startY = 0;
        int[] resConsumed;

        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(type);
            if (parent == null) {
                return false;
            }
            // A zero delta skips the parent but still reports a zero offset, so callers can
            // subtract it unconditionally.
            if (dx != 0 || dy != 0) {
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                // Without a caller array, the parent's consumption lands in the shared scratch
                // array and only decides the return value.
                if (consumed == null) {
                    resConsumed = getTempOffset();
                } else {
                    resConsumed = consumed;
                }
                resConsumed[0] = 0;
                resConsumed[1] = 0;
                ViewParentCompat.onNestedPreScroll(parent, view, dx,
                        dy, resConsumed, type);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return resConsumed[0] != 0 || resConsumed[1] != 0;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /**
     * Same dispatch as the five-argument form, but its boolean result is dropped.
     */
    public void dispatchNestedScroll(
            int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow, int type, int[] consumed) {
        dispatchNestedScrollInternal(
                dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type,
                consumed);
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
            int dyUnconsumed, int[] offsetInWindow) {
        return dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow, 0, null);
    }

    /**
     * Reports the distance the child scrolled and the distance left over. Returns true whenever a
     * parent is recorded and any of the four deltas is non-zero, whatever the parent does with
     * them; offsetInWindow is handled as in dispatchNestedPreScroll.
     */
    public final boolean dispatchNestedScrollInternal(int dxConsumed, int dyConsumed, int dxUnconsumed,
            int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
        int[] resConsumed;

        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(type);
            if (parent == null) {
                return false;
            }
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                // Only the scratch array is zeroed here; a caller-supplied consumed array reaches
                // the parent with its existing values.
                if (consumed == null) {
                    resConsumed = getTempOffset();
                    resConsumed[0] = 0;
                    resConsumed[1] = 0;
                } else {
                    resConsumed = consumed;
                }
                ViewParentCompat.onNestedScroll(parent, view, dxConsumed,
                        dyConsumed, dxUnconsumed, dyUnconsumed, type, resConsumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return true;
            }
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    // Type 0 is touch, type 1 is non-touch.
    public final ViewParent getParentForType(int type) {
        // Any type other than 0 or 1 has no slot and yields null, so dispatches for it return
        // false.
        switch (type) {
            case 0:
                return parentTouch;
            case 1:
                return parentNonTouch;
        }
        return null;
    }

    /**
     * Allocates the two-int scratch array once and returns that same instance on every later call.
     */
    public final int[] getTempOffset() {
        if (tmpOffset == null) {
            tmpOffset = new int[2];
        }
        return tmpOffset;
    }

    public boolean hasNestedScrollingParent() {
        return hasNestedScrollingParentForType(0);
    }

    public boolean hasNestedScrollingParentForType(int type) {
        return getParentForType(type) != null;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    /**
     * While nesting is currently enabled, ViewCompat.stopNestedScroll is called on the view before
     * the flag changes, even when enabled is true again; when nesting was disabled, the flag is
     * just set.
     */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (nestedScrollingEnabled) {
            ViewCompat.stopNestedScroll(view);
        }
        nestedScrollingEnabled = enabled;
    }

    /**
     * Types other than 0 and 1 are silently ignored.
     */
    public final void setNestedScrollingParentForType(int type, ViewParent p) {
        switch (type) {
            case 0:
                parentTouch = p;
                break;
            case 1:
                parentNonTouch = p;
                break;
        }
    }

    public boolean startNestedScroll(int axes) {
        return startNestedScrollForType(axes, 0);
    }

    /**
     * Returns true at once if a parent is already recorded for this type, so repeated starts don't
     * walk the tree again. Otherwise each ancestor is asked in turn, with child set to that
     * ancestor's direct child on the path to this view. For view V inside group A inside group B,
     * A is asked with child V, then B with child A. The first to accept is stored and then told
     * via onNestedScrollAccepted.
     */
    public boolean startNestedScrollForType(int axes, int type) {
        if (hasNestedScrollingParentForType(type)) {
            return true;
        }
        if (isNestedScrollingEnabled()) {
            ViewParent target = this.view.getParent();
            View child = this.view;
            while (target != null) {
                if (ViewParentCompat.onStartNestedScroll(target, child, this.view, axes, type)) {
                    setNestedScrollingParentForType(type, target);
                    ViewParentCompat.onNestedScrollAccepted(target, child, this.view, axes, type);
                    return true;
                }
                // A parent that isn't a View leaves child unchanged while the walk continues
                // upward.
                if (target instanceof View) {
                    child = (View) target;
                }
                target = target.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll() {
        stopNestedScrollForType(0);
    }

    /**
     * No-op when no parent is recorded; otherwise the parent is notified before its slot is
     * cleared.
     */
    public void stopNestedScrollForType(int type) {
        ViewParent parent = getParentForType(type);
        if (parent != null) {
            ViewParentCompat.onStopNestedScroll(parent, view, type);
            setNestedScrollingParentForType(type, null);
        }
    }
}
