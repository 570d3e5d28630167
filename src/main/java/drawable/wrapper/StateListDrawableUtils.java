/*
 * Static pass-throughs to StateListDrawable's state-count and per-index state-set queries, which
 * StateDrawableWrapper.hasMatchingState uses to walk every entry.
 */
package drawable.wrapper;

import android.graphics.drawable.StateListDrawable;

public class StateListDrawableUtils {

    /**
     * @see StateListDrawable#getStateCount()
     */
    public static int getStateCount(StateListDrawable stateListDrawable) {
        return stateListDrawable.getStateCount();
    }

    /**
     * @see StateListDrawable#getStateSet(int)
     */
    public static int[] getStateSet(StateListDrawable stateListDrawable, int index) {
        return stateListDrawable.getStateSet(index);
    }
}
