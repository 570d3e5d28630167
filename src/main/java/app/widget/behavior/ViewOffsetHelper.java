package app.widget.behavior;

import android.view.View;

/**
 * Keeps a view at a target offset from its laid-out position. captureOffsets must run after every
 * layout, because layout resets top and left.
 */
public class ViewOffsetHelper {

    public final View view;

    public int layoutTop;

    public int layoutLeft;

    public int targetTopOffset;

    public int targetLeftOffset;

    public boolean isVerticalOffsetEnabled = true;

    public boolean isHorizontalOffsetEnabled = true;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    /**
     * Passes the target minus the current offset, so repeated calls do not stack. With layoutTop
     * 100, current top 130 and target 50, the value passed is 20.
     */
    public void applyOffsets() {
        view.offsetTopAndBottom(
                targetTopOffset - (view.getTop() - layoutTop));
        view.offsetLeftAndRight(
                targetLeftOffset - (view.getLeft() - layoutLeft));
    }

    public int getTopAndBottomOffset() {
        return targetTopOffset;
    }

    public void captureOffsets() {
        layoutTop = view.getTop();
        layoutLeft = view.getLeft();
    }

    /**
     * Set the left and right offset to {@code offset}
     *
     * @param offset the left and right offset to set
     * @return true if the offset has changed
     */
    public boolean setLeftAndRightOffset(int offset) {
        if (isHorizontalOffsetEnabled && targetLeftOffset != offset) {
            this.targetLeftOffset = offset;
            applyOffsets();
            return true;
        }
        return false;
    }

    /**
     * Set the top and bottom offset to {@code offset}
     *
     * @param offset the top and bottom offset to set
     * @return true if the offset has changed
     */
    public boolean setTopAndBottomOffset(int offset) {
        // When vertical offsets are disabled or the value is unchanged, nothing is applied and
        // false is returned.
        if (isVerticalOffsetEnabled && targetTopOffset != offset) {
            targetTopOffset = offset;
            applyOffsets();
            return true;
        }
        return false;
    }

}
