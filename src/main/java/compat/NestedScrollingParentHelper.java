/*
 * Records, for a scrolling parent, the nested-scroll axes accepted for touch and for non-touch
 * scrolls; the view group argument is unused. getNestedScrollAxes returns the union of both, and
 * onStopNestedScroll resets only the type that ended.
 */
package compat;

import android.view.View;
import android.view.ViewGroup;

public class NestedScrollingParentHelper {
    public int scrollAxesTouch;
    public int scrollAxesNonTouch;

    public NestedScrollingParentHelper(ViewGroup viewGroup) {
    }

    /**
     * Bitwise OR, so axes accepted for either type are both reported.
     */
    public int getNestedScrollAxes() {
        return scrollAxesNonTouch | scrollAxesTouch;
    }

    public void onNestedScrollAccepted(View child, View target, int axes) {
        onNestedScrollAcceptedForType(child, target, axes, 0);
    }

    // Type 1 is non-touch; any other type is treated as touch.
    public void onNestedScrollAcceptedForType(View child, View target, int axes, int type) {
        if (type == 1) {
            scrollAxesNonTouch = axes;
        } else {
            scrollAxesTouch = axes;
        }
    }

    public void onStopNestedScroll(View target, int type) {
        if (type == 1) {
            scrollAxesNonTouch = 0;
        } else {
            scrollAxesTouch = 0;
        }
    }
}
