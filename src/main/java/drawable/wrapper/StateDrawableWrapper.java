/*
 * Keeps a base state set that is always placed ahead of the state passed to setState, and hands
 * the combined array to the inner drawable. Both setters return false without forwarding when the
 * new array equals the stored one, and otherwise return whether the inner drawable's state
 * changed.
 */
package drawable.wrapper;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.Arrays;

public class StateDrawableWrapper extends DrawableWrapper {

    public int[] baseState = new int[0];
    public int[] state = new int[0];

    public StateDrawableWrapper(Drawable drawable) {
        // The inner drawable's current state becomes the base, so drawable must be non-null here.
        this(drawable, drawable.getState());
    }

    public StateDrawableWrapper(Drawable drawable, int[] state) {
        super(drawable);
        setBaseState(state);
    }

    public static boolean hasMatchingState(StateListDrawable drawable,
                                           int[] state) {
        int stateCount = StateListDrawableUtils.getStateCount(drawable);
        for (int i = 0; i < stateCount; i++) {
            int[] drawableState = StateListDrawableUtils.getStateSet(drawable, i);
            for (int stateValue : drawableState) {
                // Arrays.binarySearch gives reliable results only if state is sorted in ascending
                // order.
                if (Arrays.binarySearch(state, stateValue) >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * For example, state1 [1, 2] and state2 [3] give [1, 2, 3].
     */
    public static int[] concatStates(int[] state1, int[] state2) {
        int[] result = new int[state2.length + state1.length];
        System.arraycopy(state1, 0, result, 0, state1.length);
        System.arraycopy(state2, 0, result, state1.length, state2.length);
        return result;
    }

    public boolean setBaseState(int[] baseState) {
        if (!Arrays.equals(baseState, this.baseState)) {
            this.baseState = baseState;
            return super.setState(concatStates(baseState, state));
        }
        return false;
    }

    @Override
    public boolean setState(int[] state) {
        if (!Arrays.equals(state, this.state)) {
            this.state = state;
            return super.setState(concatStates(baseState, state));
        }
        return false;
    }
}
