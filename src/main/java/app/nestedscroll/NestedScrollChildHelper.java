/*
 * Tracks, per input type, the ancestor that accepted a nested scroll started by view, and forwards
 * that view's pre-scroll, scroll, fling and stop events to it through StatusException. Type 0
 * lives in touchParent and type 1 in nonTouchParent; other types have no slot, so their dispatches
 * return false. p must store a parent before any dispatch of that type reaches anyone, and r
 * clears it.
 */
package app.nestedscroll;

import android.view.View;
import android.view.ViewParent;

import compat.o_2;
import compat.y_2;

public class NestedScrollChildHelper extends o_2 {
    public ViewParent nonTouchParent;
    /**
     * Checked by l(); while false, p and all dispatches return false, but r still runs.
     */
    public boolean nestedScrollingEnabled;
    public ViewParent touchParent;
    /**
     * Child whose events are forwarded and whose window position is measured; must be assigned
     * before p or any dispatch.
     */
    public View view;
    /**
     * Lazily created scratch array, reused as the consumed array whenever a caller passes none.
     */
    public int[] windowOffset;

    protected NestedScrollChildHelper() {
        super(null);
    }

    public static o_2 create(View view) {
        return new o_2(view);
    }

    /**
     * 0 gives touchParent, 1 gives nonTouchParent, anything else null.
     */
    private ViewParent getParentForType(int i) {
        if (i == 0) {
            return this.touchParent;
        }
        if (i != 1) {
            return null;
        }
        return this.nonTouchParent;
    }

    private void setParentForType(int i, ViewParent viewParent) {
        if (i == 0) {
            this.touchParent = viewParent;
        } else if (i == 1) {
            this.nonTouchParent = viewParent;
        }
    }


    private int[] getWindowOffset() {
        if (windowOffset == null) {
            windowOffset = new int[2];
        }
        return windowOffset;
    }

    /**
     * Returns false when disabled or no type-0 parent is stored, otherwise the StatusException
     * result.
     */
    @Override
    public boolean a(float velX, float velY, boolean consumed) {
        if (l()) {
            ViewParent parent = getParentForType(0);
            if (parent != null) {
                return StatusException.onNestedFling(parent, this.view, velX, velY, consumed);
            }
        }
        return false;
    }

    @Override
    public boolean b(float velX, float velY) {
        if (l()) {
            ViewParent parent = getParentForType(0);
            if (parent != null) {
                return StatusException.onNestedPreFling(parent, this.view, velX, velY);
            }
        }
        return false;
    }

    @Override
    public boolean c(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return d(dx, dy, consumed, offsetInWindow, 0);
    }

    /**
     * Returns true only if the parent writes a nonzero consumed value on either axis; a zero delta
     * skips the parent and just zeroes offsetInWindow.
     */
    @Override
    public boolean d(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        if (l()) {
            ViewParent parent = getParentForType(type);
            if (parent != null) {
                if (dx != 0 || dy != 0) {
                    int startX = 0;
                    int startY = 0;
                    if (offsetInWindow != null) {
                        this.view.getLocationInWindow(offsetInWindow);
                        startX = offsetInWindow[0];
                        startY = offsetInWindow[1];
                    }
                    if (consumed == null) {
                        consumed = getWindowOffset();
                    }
                    // Cleared each call, so only what the parent writes now counts.
                    consumed[0] = 0;
                    consumed[1] = 0;
                    StatusException.onNestedPreScroll(parent, this.view, dx, dy, consumed, type);

                    // Reports the window-position change across the dispatch: at (0,100) before
                    // and (0,80) after, it becomes (0,-20).
                    if (offsetInWindow != null) {
                        this.view.getLocationInWindow(offsetInWindow);
                        offsetInWindow[0] = offsetInWindow[0] - startX;
                        offsetInWindow[1] = offsetInWindow[1] - startY;
                    }

                    return consumed[0] != 0 || consumed[1] != 0;
                } else if (offsetInWindow != null) {
                    offsetInWindow[0] = 0;
                    offsetInWindow[1] = 0;
                }
            }
        }

        return false;
    }

    @Override
    public void e(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
        dispatchNestedScrollInternal2(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed);
    }

    @Override
    public boolean f(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return dispatchNestedScrollInternal2(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, 0, null);
    }

    /**
     * Returns true whenever a parent exists and any of the four deltas is nonzero, whatever the
     * parent does with them.
     */
    private boolean dispatchNestedScrollInternal2(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
        if (l()) {
            ViewParent parent = getParentForType(type);
            if (parent == null) {
                return false;
            }

            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    this.view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                // Only the scratch array is zeroed; a caller-supplied consumed array is passed on
                // with its current contents.
                if (consumed == null) {
                    consumed = getWindowOffset();
                    consumed[0] = 0;
                    consumed[1] = 0;
                }
                StatusException.onNestedScroll(parent, this.view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);

                if (offsetInWindow != null) {
                    this.view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] = offsetInWindow[0] - startX;
                    offsetInWindow[1] = offsetInWindow[1] - startY;
                }

                return true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    @Override
    public boolean j() {
        return k(0);
    }

    @Override
    public boolean k(int type) {
        return getParentForType(type) != null;
    }

    @Override
    public boolean l() {
        return this.nestedScrollingEnabled;
    }

    /**
     * Calls y_2.G0 on the view whenever the flag is currently true, even if enabled is true again,
     * then stores the new value.
     */
    @Override
    public void m(boolean enabled) {
        if (this.nestedScrollingEnabled) {
            y_2.G0(this.view);
        }
        this.nestedScrollingEnabled = enabled;
    }

    @Override
    public boolean o(int axes) {
        return p(axes, 0);
    }

    /**
     * Returns true at once if a parent for type is already stored; otherwise walks up from the
     * view's parent and stores the first ancestor whose onStartNestedScroll accepts, then calls
     * onNestedScrollAccepted on it.
     */
    @Override
    public boolean p(int axes, int type) {
        if (k(type)) {
            return true;
        }
        if (l()) {
            ViewParent parent = this.view.getParent();
            View child = this.view;
            while (parent != null) {
                if (StatusException.onStartNestedScroll(parent, child, this.view, axes, type)) {
                    setParentForType(type, parent);
                    StatusException.onNestedScrollAccepted(parent, child, this.view, axes, type);
                    return true;
                } else {
                    // child stays the ancestor directly below parent; a non-View parent leaves it
                    // unchanged.
                    child = parent instanceof View ? (View) parent : child;
                    parent = parent.getParent();
                }
            }
        }
        return false;
    }

    @Override
    public void q() {
        r(0);
    }

    /**
     * Does nothing when no parent is stored, so repeated calls are harmless.
     */
    @Override
    public void r(int type) {
        ViewParent parent = getParentForType(type);
        if (parent != null) {
            StatusException.onStopNestedScroll(parent, this.view, type);
            setParentForType(type, null);
        }
    }

}
