/*
 * Builds the context a view should inflate with when its attributes or default style name a theme
 * overlay. wrapWithTheme looks up the overlay and wraps the context in a ContextThemeWrapper that
 * uses it. It then layers any theme named in the view's own attributes on top, forcing that
 * theme's values.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import android.view.ContextThemeWrapper;

import com.xiaomi.fido.R;

public class ThemeOverlayUtils {
    public static final int[] THEME_ATTRS = {16842752, R.attr.theme};
    public static final int[] STYLE_ATTRS = {R.attr.materialThemeOverlay};

    /**
     * Returns the first attribute's resource when it is set, otherwise the second, or 0 when
     * neither is set.
     */
    public static int getThemeResourceId(Context context, AttributeSet attrs) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        int resourceId2 = obtainStyledAttributes.getResourceId(1, 0);
        obtainStyledAttributes.recycle();
        if (resourceId == 0) {
            return resourceId2;
        }
        return resourceId;
    }

    public static int getStyleResourceId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    public static Context wrapWithTheme(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResourceId = getStyleResourceId(context, attrs, defStyleAttr, defStyleRes);
        // Wrapping is skipped when no overlay is set, or when the context is already a wrapper
        // built with that same overlay, which avoids stacking duplicate wrappers.
        boolean alreadyThemed = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == styleResourceId;
        if (styleResourceId == 0 || alreadyThemed) {
            return context;
        }
        ContextThemeWrapper themeContextWrapper = new ContextThemeWrapper(context, styleResourceId);
        int themeResourceId = getThemeResourceId(context, attrs);
        if (themeResourceId != 0) {
            // Passing force=true lets the view's own theme override values the overlay already
            // set.
            themeContextWrapper.getTheme().applyStyle(themeResourceId, true);
        }
        return themeContextWrapper;
    }
}
