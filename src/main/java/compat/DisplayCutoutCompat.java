package compat;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;

import graphics.InsetsCompat;
import util.ObjectsCompat;

import java.util.List;

/**
 * Helper for accessing features in {@link DisplayCutout}.
 */
public final class DisplayCutoutCompat {
    /**
     * The wrapped platform cutout. Equality and hashing accept null here, but every getter passes
     * it straight to the platform and so needs it non-null.
     */
    public final DisplayCutout cutout;

    public DisplayCutoutCompat(DisplayCutout cutout) {
        this.cutout = cutout;
    }

    /**
     * Builds a platform cutout from safe insets and bounding rects, then wraps it.
     */
    public DisplayCutoutCompat(Rect safeInsets, List<Rect> boundingRects) {
        this(Api28Impl.create(safeInsets, boundingRects));
    }

    /**
     * Both inset arguments must be non-null, because create calls toPlatformInsets on each.
     */
    public DisplayCutoutCompat(InsetsCompat safeInsets, Rect boundLeft, Rect boundTop,
            Rect boundRight, Rect boundBottom, InsetsCompat waterfallInsets) {
        this(create(safeInsets, boundLeft, boundTop, boundRight, boundBottom, waterfallInsets));
    }

    /**
     * Gets the inset from the top of the bounds to the top of the safe area,
     * in pixels.
     */
    public int getSafeInsetTop() {
        return Api28Impl.getSafeInsetTop(cutout);
    }

    /**
     * Gets the inset from the bottom of the bounds to the bottom of the safe area,
     * in pixels.
     */
    public int getSafeInsetBottom() {
        return Api28Impl.getSafeInsetBottom(cutout);
    }

    /**
     * Gets the inset from the left of the bounds to the left of the safe area,
     * in pixels.
     */
    public int getSafeInsetLeft() {
        return Api28Impl.getSafeInsetLeft(cutout);
    }

    /**
     * Gets the inset from the right of the bounds to the right of the safe area,
     * in pixels.
     */
    public int getSafeInsetRight() {
        return Api28Impl.getSafeInsetRight(cutout);
    }

    @Override
    public boolean equals(Object o) {
        // Two wrappers are equal when their cutouts are equal, and two wrappers around null are
        // also equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DisplayCutoutCompat that = (DisplayCutoutCompat) o;
        return ObjectsCompat.equals(cutout, that.cutout);
    }

    @Override
    public int hashCode() {
        // Null maps to 0, which keeps two null-wrapping instances equal in both equals and
        // hashCode.
        return cutout == null ? 0 : cutout.hashCode();
    }

    @Override
    public String toString() {
        return "DisplayCutoutCompat{" + cutout + "}";
    }

    /**
     * Converts the compat insets to platform Insets before building. A null safeInsets or
     * waterfallInsets fails here.
     */
    public static DisplayCutout create(
            InsetsCompat safeInsets, Rect boundLeft, Rect boundTop, Rect boundRight,
            Rect boundBottom, InsetsCompat waterfallInsets) {
        return Api30Impl.create(safeInsets.toPlatformInsets(), boundLeft, boundTop, boundRight, boundBottom,
                waterfallInsets.toPlatformInsets());
    }

    /**
     * Wrap a {@link DisplayCutout} object into a {@link DisplayCutoutCompat} object.
     *
     * @param cutout A {@link DisplayCutout} object, or {@code null}.
     * @return A {@link DisplayCutoutCompat} object, or {@code null} if {@code cutout} is {@code null}.
     */
    public static DisplayCutoutCompat wrap(DisplayCutout cutout) {
        // Null in gives null out, so this method never returns a wrapper around null.
        return cutout == null ? null : new DisplayCutoutCompat(cutout);
    }

    /**
     * Thin static forwards to DisplayCutout. Every cutout argument must be non-null.
     */
    public static class Api28Impl {
        public static DisplayCutout create(Rect safeInsets, List<Rect> boundingRects) {
            return new DisplayCutout(safeInsets, boundingRects);
        }

        public static int getSafeInsetTop(DisplayCutout cutout) {
            return cutout.getSafeInsetTop();
        }

        public static int getSafeInsetBottom(DisplayCutout cutout) {
            return cutout.getSafeInsetBottom();
        }

        public static int getSafeInsetLeft(DisplayCutout cutout) {
            return cutout.getSafeInsetLeft();
        }

        public static int getSafeInsetRight(DisplayCutout cutout) {
            return cutout.getSafeInsetRight();
        }

        public static List<Rect> getBoundingRects(DisplayCutout cutout) {
            return cutout.getBoundingRects();
        }
    }

    /**
     * Holds the platform calls that take waterfall insets.
     */
    public static class Api30Impl {
        public static DisplayCutout create(Insets safeInsets,
                Rect boundLeft, Rect boundTop, Rect boundRight, Rect boundBottom,
                Insets waterfallInsets) {
            return new DisplayCutout(safeInsets, boundLeft, boundTop, boundRight, boundBottom,
                    waterfallInsets);
        }

        public static Insets getWaterfallInsets(DisplayCutout cutout) {
            return cutout.getWaterfallInsets();
        }
    }
}
