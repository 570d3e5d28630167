package app.widget.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import compat.y_2;

/**
 * Behavior that lets its view be dragged vertically by touch and flung with an {@link OverScroller}.
 */
public abstract class FlingScrollBehavior<V extends View> extends ViewOffsetBehavior<V> {
    /**
     * Created on the first fling and then reused. A non-null scroller that has not finished when a
     * touch goes down means a fling is still running.
     */
    public OverScroller scroller;

    public Runnable flingRunnable;

    public boolean isBeingDragged;

    public int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public int lastTouchY;

    /**
     * -1 means the value has not been read yet. It is filled from ViewConfiguration on the first
     * intercepted event, because the no-argument constructor has no context.
     */
    public int touchSlop = -1;

    public VelocityTracker velocityTracker;

    public FlingScrollBehavior() {
    }

    public FlingScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The tracker is obtained when a drag starts and recycled and nulled on up or cancel, so null
     * means no gesture is being tracked.
     */
    public final void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * <p>Starts a fling from the current offset with the given velocity.
     *
     * @param velocityY Velocity to fling the view with.
     * @return Whether the fling was started.
     */
    public final boolean fling(CoordinatorLayout parent, V layout, int minOffset, int maxOffset, float velocityY) {
        // Drop the pending step of an earlier fling so two runnables never advance the same
        // scroller.
        if (flingRunnable != null) {
            layout.removeCallbacks(flingRunnable);
            flingRunnable = null;
        }

        if (scroller == null) {
            scroller = new OverScroller(layout.getContext());
        }

        // Fling along Y only, starting from the current top offset and bounded to
        // minOffset..maxOffset. The X range is 0..0.
        scroller.fling(
                0,
                getTopAndBottomOffset(),
                0,
                Math.round(velocityY),
                0,
                0,
                minOffset,
                maxOffset);

        // When there is nothing to animate, such as at zero velocity, finish at once so
        // onFlingFinished still runs once.
        if (scroller.computeScrollOffset()) {
            flingRunnable = new FlingRunnable(parent, layout);
            y_2.e0(layout, flingRunnable);
            return true;
        } else {
            onFlingFinished(parent, layout);
            return false;
        }
    }

    /**
     * Called when the view has just finished a fling.
     *
     * @param layout    The child view of this {@code Behavior}.
     */
    public void onFlingFinished(CoordinatorLayout parent, V layout) {
        // Do nothing.
    }

    /**
     * Get the minimum view offset. Defaults to the view's negative height. Override to customize.
     *
     * @param view The child view of this {@code Behavior}.
     * @return Minimum offset for the view.
     */
    public int getMinDragOffset(@NonNull V view) {
        return -view.getHeight();
    }

    /**
     * Get the maximum view offset. Defaults to the view's height. Override to customize.
     *
     * @param view The child view of this {@code Behavior}.
     * @return Maximum offset for the view.
     */
    public int getMaxDragOffset(@NonNull V view) {
        return view.getHeight();
    }

    public int getScrollOffset() {
        return getTopAndBottomOffset();
    }

    /**
     * The range is unbounded, so any position is accepted.
     */
    public int scrollToOffset(@NonNull CoordinatorLayout parent, V layout, int position) {
        return setOffsetWithinRange(parent, layout, position, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Returns the consumed distance as curOffset - newOffset. Moving from offset 0 to -40 returns
     * 40. Nothing moves when minOffset is 0 or when the current offset already lies outside the
     * range.
     */
    public int setOffsetWithinRange(
            CoordinatorLayout parent, V view, int newOffset, int minOffset, int maxOffset) {
        final int curOffset = getTopAndBottomOffset();
        if (minOffset != 0 && curOffset >= minOffset && curOffset <= maxOffset) {
            // If we have some scrolling range, and we're currently within the min and max
            // offsets, calculate a new offset
            newOffset = i0.a_2.b(newOffset, minOffset, maxOffset);
            if (curOffset != newOffset) {
                setTopAndBottomOffset(newOffset);
                // Update how much dy we have consumed
                return curOffset - newOffset;
            }
        }
        // Else we don't have the scrolling range, so we can't consume any dy
        return 0;
    }

    /**
     * Drag (scroll) the view with {@code dy} in pixel.
     *
     * @param parent    The parent coordinator layout.
     * @param view      The child view of this {@code Behavior}.
     * @param dy        Amount of dragging in pixel.
     * @param minOffset Minimum offset for vertical dragging.
     * @param maxOffset Maximum offset for vertical dragging.
     * @return The actual drag distance.
     */
    public final int dragBy(
            CoordinatorLayout parent, V view, int dy, int minOffset, int maxOffset) {
        // dy is positive when the finger moves up, so the offset goes down by dy.
        int newOffset = getScrollOffset() - dy;
        return setOffsetWithinRange(parent, view, newOffset, minOffset, maxOffset);
    }

    /**
     * Subclasses opt in. By default no touch starts a drag.
     */
    public boolean canDragView(@NonNull V view) {
        return false;
    }

    /**
     * Returns true only to take over a move that has passed the touch slop during a drag, or a
     * touch-down that stops a running fling.
     */
    @Override
    public boolean k(
            CoordinatorLayout parent, V layout, MotionEvent event) {
        if (touchSlop < 0) {
            touchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
        }

        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && isBeingDragged) {
            if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
                return false;
            }

            final int pointerIndex = event.findPointerIndex(activePointerId);
            if (pointerIndex == -1) {
                return false;
            }

            int currentY = (int) event.getY(pointerIndex);
            int yDiff = Math.abs(currentY - lastTouchY);
            if (yDiff > touchSlop) {
                lastTouchY = currentY;
                return true;
            }
        }

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activePointerId = MotionEvent.INVALID_POINTER_ID;
            final int initialX = (int) event.getX();
            final int initialY = (int) event.getY();
            // A drag starts only if the subclass allows it and the touch lands inside the view.
            isBeingDragged = canDragView(layout) && parent.isPointInChildBounds(layout, initialX, initialY);
            if (isBeingDragged) {
                lastTouchY = initialY;
                activePointerId = event.getPointerId(0);
                ensureVelocityTracker();
                // Touching the view while it moves stops the fling and claims the gesture
                // immediately.
                if (scroller != null && !scroller.isFinished()) {
                    scroller.abortAnimation();
                    return true;
                }
            }
        }

        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }

        return false;
    }

    /**
     * Moves are applied within the range from the minimum drag offset to 0. A lift flings within
     * the range from minus the maximum drag offset to 0.
     */
    @Override
    public boolean D(
            CoordinatorLayout parent, V layout, MotionEvent event) {
        boolean handled = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int activePointerIndex = event.findPointerIndex(activePointerId);
                if (activePointerIndex == -1) {
                    return false;
                }

                int y = (int) event.getY(activePointerIndex);
                // If the last Y was 300 and the new Y is 280, dy is 20 and the offset drops by 20.
                int dy = lastTouchY - y;
                lastTouchY = y;
                dragBy(parent, layout, dy, getMinDragOffset(layout), 0);
                break;

            // There is no break here. After starting the fling, control falls into the cancel
            // case, which resets the drag state and recycles the tracker.
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    handled = true;

                    // The up event is added before computing the velocity so that the final point
                    // counts.
                    velocityTracker.addMovement(event);
                    // Units of 1000 give pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityY = velocityTracker.getYVelocity(activePointerId);
                    fling(parent, layout, -getMaxDragOffset(layout), 0, velocityY);
                }

            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;

            // Tracking moves to the other pointer. Only index 0 or 1 is chosen. The +0.5f rounds
            // to the nearest pixel, whereas the move case truncates.
            case MotionEvent.ACTION_POINTER_UP:
                int pointerIndex = event.getActionIndex();
                int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                activePointerId = event.getPointerId(newPointerIndex);
                lastTouchY = (int) (event.getY(newPointerIndex) + 0.5f);
                break;
        }

        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }

        return isBeingDragged || handled;
    }

    /**
     * A {@link Runnable} that updates the offset of the view on each animation
     * frame while the fling is still running.
     */
    public class FlingRunnable implements Runnable {

        public final CoordinatorLayout parent;

        public final V view;

        public FlingRunnable(CoordinatorLayout parent, V view) {
            this.parent = parent;
            this.view = view;
        }

        @Override
        public void run() {
            // The scroller belongs to the outer behavior, so a newer fling replaces the state this
            // runnable reads.
            if (view == null || scroller == null) return;

            // Each step writes the absolute scroller Y rather than a delta, so skipped frames do
            // not add up to drift.
            if (scroller.computeScrollOffset()) {
                scrollToOffset(parent, view, scroller.getCurrY());

                // Post ourselves so that we run on the next frame
                y_2.e0(view, this);
            } else {
                onFlingFinished(parent, view);
            }
        }
    }
}
