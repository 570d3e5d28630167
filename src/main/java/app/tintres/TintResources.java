/*
 * Reads values from styled attribute arrays for view code. The color-state-list and drawable
 * readers first resolve a referenced resource ID through ResourceLoader. They fall back to the
 * array's own value when there is no reference or the loader returns null. The dimension reader
 * follows a theme-attribute reference through the current theme, and the remaining helpers choose
 * between attribute indices, build a TextAppearance or compare the font scale with fixed
 * thresholds.
 */
package app.tintres;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import res.ResourceLoader;

public class TintResources {
    /**
     * A literal color gives a resource ID of 0, so it skips ResourceLoader and is parsed by the
     * TypedArray itself. An absent attribute also falls through to the TypedArray.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList result = ResourceLoader.getColorStateList(context, resourceId);
                if (result != null) {
                    return result;
                }
            }
        }
        return attributes.getColorStateList(index);
    }

    /**
     * Uses the same lookup order as getColorStateList, for the AppCompat TintTypedArray wrapper.
     */
    public static ColorStateList getAppCompatColorStateList(Context context, TintTypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList result = ResourceLoader.getColorStateList(context, resourceId);
                if (result != null) {
                    return result;
                }
            }
        }
        return attributes.getColorStateList(index);
    }

    public static int getDimensionPixelSize(Context context, TypedArray attributes, int index, int def) {
        TypedValue value = new TypedValue();
        // type 2: the value refers to a theme attribute
        if (attributes.getValue(index, value) && value.type == 2) {
            // value.data holds the referenced theme attribute, which is resolved against the
            // context's theme. def is returned when the theme lacks that attribute, and the
            // temporary array is recycled before returning.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{value.data});
            int result = typedArray.getDimensionPixelSize(0, def);
            typedArray.recycle();
            return result;
        }
        return attributes.getDimensionPixelSize(index, def);
    }

    public static Drawable getDrawable(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable result = ResourceLoader.getDrawable(context, resourceId);
                if (result != null) {
                    return result;
                }
            }
        }
        return attributes.getDrawable(index);
    }

    /**
     * Returns an attribute index, not a resource ID: index when that attribute has a value,
     * otherwise fallbackIndex.
     */
    public static int getResourceIdOrDefault(TypedArray typedArray, int index, int fallbackIndex) {
        return typedArray.hasValue(index) ? index : fallbackIndex;
    }

    /**
     * Returns null when the attribute is absent or is not a resource reference, so callers must
     * check for null.
     */
    public static TextAppearance getTextAppearance(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                return new TextAppearance(context, resourceId);
            }
        }
        return null;
    }

    /**
     * A font scale of 1.3 or more counts as large, so 1.3 qualifies and 1.15 does not. Every scale
     * accepted by isExtraLargeFont (2.0 or more) also passes here.
     */
    public static boolean isLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
