package app.widget.behavior;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.List;

import compat.e_2;
import compat.j0_2;
import compat.y_2;

/**
 * Behavior that lays its view out below the view returned by {@link #findDependency(List)},
 * optionally overlapping it.
 */
public abstract class DependencyOffsetBehavior extends ViewOffsetBehavior<View> {
    /**
     * Maximum overlap in pixels. 0 turns overlap off.
     */
    public int maxOffset;

    public final Rect childBounds = new Rect();

    public final Rect outBounds = new Rect();

    public int verticalOffset = 0;

    public DependencyOffsetBehavior() {
    }

    public DependencyOffsetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * NO_GRAVITY falls back to top-start, so a child without gravity is placed at the top start
     * corner.
     */
    public static int resolveGravity(int gravity) {
        return gravity == Gravity.NO_GRAVITY ? Gravity.START | Gravity.TOP : gravity;
    }

    /**
     * With a dependency, the child is placed just below the dependency's bottom edge and then
     * moved up by the overlap. Without one, the base class lays it out and verticalOffset is 0.
     */
    @Override
    public void layoutChild(CoordinatorLayout parent,
                            View child, int layoutDirection) {
        // First let lay the child out
        final View dependency = findDependency(parent.r(child));
        if (dependency != null) {
            final CoordinatorLayout.LayoutParams lp =
                    (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            final Rect available = childBounds;
            // The available height is the parent's height minus the bottom padding and the
            // vertical margins, whatever the dependency's position. The area may reach past the
            // parent's bottom.
            available.set(
                    parent.getPaddingLeft() + lp.leftMargin,
                    dependency.getBottom() + lp.topMargin,
                    parent.getWidth() - parent.getPaddingRight() - lp.rightMargin,
                    parent.getHeight() + dependency.getBottom() - parent.getPaddingBottom() - lp.bottomMargin);
            // Insets are only added horizontally, and only when the parent applies insets but this
            // child does not.
            final j0_2 lastInsets = parent.getLastWindowInsets();
            if (lastInsets != null && y_2.w(parent) && !y_2.w(child)) {
                // If we're set to handle insets but this child isn't, then it has been measured as
                // if there are no insets. We need to lay it out to match horizontally.
                // Top and bottom and already handled in the logic above
                available.left += lastInsets.j();
                available.right -= lastInsets.k();
            }

            final Rect out = outBounds;
            e_2.a(
                    resolveGravity(lp.c),
                    child.getMeasuredWidth(),
                    child.getMeasuredHeight(),
                    available,
                    out,
                    layoutDirection);

            // With maxOffset 100 and the default ratio of 1, the child is laid out 100 px higher.
            int overlap = getOverlapPixelsForOffset(dependency);

            child.layout(out.left, out.top - overlap, out.right, out.bottom - overlap);

            // Equals lp.topMargin unless gravity pushes the child further down.
            verticalOffset = out.top - dependency.getBottom();
        } else {
            // Otherwise, let the super class handle it
            super.layoutChild(parent, child, layoutDirection);
            verticalOffset = 0;
        }
    }

    /**
     * Returns the view the child is laid out against, or {@code null} if there is none.
     */
    public abstract View findDependency(List<View> dependencies);

    /**
     * Returns 0 when maxOffset is 0. Otherwise the ratio times maxOffset is truncated by the cast:
     * 0.55 × 50 gives 27.
     */
    public final int getOverlapPixelsForOffset(View dependency) {
        final int overlap = maxOffset == 0
                ? 0
                : i0.a_2.b(
                (int) (getOverlapRatio(dependency) * maxOffset),
                0,
                maxOffset);
        return overlap;
    }

    /**
     * The default of 1 asks for the full maxOffset overlap. Subclasses may return less.
     */
    public float getOverlapRatio(View dependency) {
        // Baseline is the bottom edge of the dependency
        return 1f;
    }

    /**
     * Return the maximum overlap height.
     */
    public final int getOverlayHeight() {
        return maxOffset;
    }

    /**
     * Get the measured height of the given view.
     *
     * @param child The view to measure.
     */
    public int getChildHeight(@NonNull View child) {
        return child.getMeasuredHeight();
    }

    /**
     * Return the vertical offset from the top edge.
     */
    public final int getVerticalOffset() {
        return verticalOffset;
    }

    /**
     * Set maximum overlap height.
     */
    public final void setOverlayHeight(int overlayHeight) {
        maxOffset = overlayHeight;
    }

    /**
     * Whether you want to draw the child with offset (value is negative of the dependency's
     * height), this is useful if you want the child to be overlapped.
     */
    public boolean isOverlayEnabled() {
        return false;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent,
                                  final View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        final int childLpHeight = child.getLayoutParams().height;
        // Fixed heights are left to CoordinatorLayout's default measuring, signalled by returning
        // false.
        if (childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT
                || childLpHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // If the child's height is set to match_parent/wrap_content then measure it
            // with the maximum visible height

            final List<View> dependencies = parent.r(child);
            final View dependency = findDependency(dependencies);
            if (dependency != null) {
                int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec);
                if (availableHeight > 0) {
                    if (y_2.w(dependency)) {
                        // If we're set to handle insets, the parent's height will not include the
                        // inset height. Therefore we need to manually add the offsets together.
                        final j0_2 insets = parent.getLastWindowInsets();
                        if (insets != null) {
                            availableHeight += insets.l() + insets.i();
                        }
                    }
                } else {
                    // If the parent's height isn't set (probably wrap_content) then we'll use
                    // the CoordinatorLayout's height.
                    availableHeight = parent.getHeight();
                }

                // Adds the dependency's height. For example, 2000 available plus 200 gives 2200.
                availableHeight += getChildHeight(dependency);

                final int dependencyHeight = dependency.getMeasuredHeight();
                // With overlay, the child is drawn moved up by the dependency's height and keeps
                // the extra height. Without it, that height is taken back out: 2200 - 200 gives
                // 2000.
                if (isOverlayEnabled()) {
                    child.setTranslationY(-dependencyHeight);
                } else {
                    // Only apply the full height when overlay is disabled
                    availableHeight -= dependencyHeight;
                }

                // match_parent is measured EXACTLY and wrap_content AT_MOST against the computed
                // height.
                parent.onMeasureChild(
                        child,
                        parentWidthMeasureSpec,
                        widthUsed,
                        View.MeasureSpec.makeMeasureSpec(
                                availableHeight,
                                childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT
                                        ? View.MeasureSpec.EXACTLY
                                        : View.MeasureSpec.AT_MOST),
                        heightUsed);
                // true tells CoordinatorLayout this child is already measured.
                return true;
            }
        }

        return false;
    }
}
