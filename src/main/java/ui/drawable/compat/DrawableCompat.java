/*
 * Static helpers that forward drawable operations directly to the platform Drawable methods,
 * grouped in three nested classes for mirroring, layout direction, and tint, theme and hotspot
 * calls. Most top-level methods delegate to those nested classes; clearColorFilter, asDrawable and
 * unwrap do not. No helper keeps state, and each acts only on the drawable passed in.
 */
package ui.drawable.compat;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import drawable.wrapper.DrawableWrapper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DrawableCompat {

    /**
     * Returns the argument itself, with no wrapping or conversion.
     */
    @Nullable
    public static Drawable asDrawable(@NonNull Drawable drawable) {
        return drawable;
    }

    /**
     * Calls the drawable directly rather than going through a nested class.
     */
    public static void clearColorFilter(@NonNull Drawable drawable) {
        drawable.clearColorFilter();
    }

    public static int getLayoutDirection(@NonNull Drawable drawable) {
        return LayoutDirectionImpl.getLayoutDirection(drawable);
    }

    public static boolean isAutoMirrored(@NonNull Drawable drawable) {
        return AutoMirrorImpl.isAutoMirrored(drawable);
    }

    public static void setAutoMirrored(@NonNull Drawable drawable, boolean mirrored) {
        AutoMirrorImpl.setAutoMirrored(drawable, mirrored);
    }

    public static void setHotspot(@NonNull Drawable drawable, float x, float y) {
        ThemeTintImpl.setHotspot(drawable, x, y);
    }

    public static void setHotspotBounds(@NonNull Drawable drawable, int left, int top, int right, int bottom) {
        ThemeTintImpl.setHotspotBounds(drawable, left, top, right, bottom);
    }

    public static boolean setLayoutDirection(@NonNull Drawable drawable, int layoutDirection) {
        return LayoutDirectionImpl.setLayoutDirection(drawable, layoutDirection);
    }

    /**
     * setTint, setTintList and setTintMode all route through ThemeTintImpl.
     */
    public static void setTint(@NonNull Drawable drawable, @ColorInt int tint) {
        ThemeTintImpl.setTint(drawable, tint);
    }

    public static void setTintList(@NonNull Drawable drawable, @Nullable ColorStateList tint) {
        ThemeTintImpl.setTintList(drawable, tint);
    }

    public static void setTintMode(@NonNull Drawable drawable, @Nullable PorterDuff.Mode tintMode) {
        ThemeTintImpl.setTintMode(drawable, tintMode);
    }

    /**
     * The cast to T is unchecked, so a caller expecting the wrong subtype gets a
     * ClassCastException at its own assignment, not inside this method.
     */
    public static <T extends Drawable> T unwrap(@NonNull Drawable drawable) {
        // Only DrawableWrapper instances are unwrapped; any other drawable is returned as is.
        if (drawable instanceof DrawableWrapper) {
            // Only one level is removed: a wrapper holding another wrapper returns the inner
            // wrapper.
            return (T) ((DrawableWrapper) drawable).drawable;
        } else {
            return (T) drawable;
        }
    }

    /**
     * Besides mirroring, it forwards alpha, container-child and inset-child lookups, which the
     * outer class does not expose.
     */
    public static class AutoMirrorImpl {
        public static boolean isAutoMirrored(Drawable drawable) {
            return drawable.isAutoMirrored();
        }

        public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
            drawable.setAutoMirrored(mirrored);
        }

        public static int getAlpha(@NonNull Drawable drawable) {
            return drawable.getAlpha();
        }

        /**
         * No bounds check here; the index goes straight to getChild.
         */
        public static Drawable getChild(@NonNull DrawableContainer.DrawableContainerState drawableContainerState, int index) {
            return drawableContainerState.getChild(index);
        }

        public static Drawable getInsetDrawable(InsetDrawable insetDrawable) {
            return insetDrawable.getDrawable();
        }

    }

    /**
     * Forwards the layout direction accessors; the setter passes back the platform's boolean
     * result unchanged.
     */
    public static class LayoutDirectionImpl {
        public static int getLayoutDirection(Drawable drawable) {
            return drawable.getLayoutDirection();
        }

        public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
            return drawable.setLayoutDirection(layoutDirection);
        }
    }

    /**
     * Holds the tint, hotspot and theme calls; getColorFilter, applyTheme, canApplyTheme and
     * inflate are reachable only through this class.
     */
    public static class ThemeTintImpl {

        public static ColorFilter getColorFilter(@NonNull Drawable drawable) {
            return drawable.getColorFilter();
        }

        public static void setHotspot(Drawable drawable, float x, float y) {
            drawable.setHotspot(x, y);
        }

        public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
            drawable.setHotspotBounds(left, top, right, bottom);
        }

        public static void setTint(@NonNull Drawable drawable, int tint) {
            drawable.setTint(tint);
        }

        public static void applyTheme(@NonNull Drawable drawable, @NonNull Resources.Theme theme) {
            drawable.applyTheme(theme);
        }

        public static boolean canApplyTheme(@NonNull Drawable drawable) {
            return drawable.canApplyTheme();
        }

        /**
         * IOException and XmlPullParserException from Drawable.inflate reach the caller unchanged;
         * theme may be null.
         */
        public static void inflate(@NonNull Drawable drawable, @NonNull Resources resources, @NonNull XmlPullParser parser, @NonNull AttributeSet attrs, @Nullable Resources.Theme theme) throws IOException, XmlPullParserException {
            drawable.inflate(resources, parser, attrs, theme);
        }

        /**
         * A null tint list is passed on as it is.
         */
        public static void setTintList(Drawable drawable, ColorStateList tint) {
            drawable.setTintList(tint);
        }

        public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
            drawable.setTintMode(tintMode);
        }

    }
}
