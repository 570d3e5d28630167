/*
 * Picks one of three typed values by flags and size, and narrows AT_MOST measure specs to fixed or
 * maximum sizes.
 */
package app.layout;

import android.util.TypedValue;
import android.view.View;

import miuix.appcompat.app.s_2;

public class DefaultMeasureResolver implements MeasureResolver {
    @Override // app.layout.MeasureResolver
    public TypedValue resolveTypedValue(boolean usePrimary, boolean useLarge, int size, s_2.f_2 values) {
        if (values == null) {
            return null;
        }
        if (usePrimary) {
            return values.a();
        }
        if (useLarge) {
            return values.c();
        }
        return size >= 500 ? values.c() : values.b();
    }

    @Override // app.layout.MeasureResolver
    public int resolveMeasureSpec(int measureSpec, int fixedSize, int preferredMax, int maxSize, boolean ignorePreferred) {
        // Integer.MIN_VALUE is MeasureSpec.AT_MOST, and specs in any other mode pass through
        // unchanged.
        if (View.MeasureSpec.getMode(measureSpec) != Integer.MIN_VALUE) {
            return measureSpec;
        }
        if (fixedSize > 0) {
            // 1073741824 is MeasureSpec.EXACTLY, so a positive fixed size replaces the parent's
            // limit.
            return View.MeasureSpec.makeMeasureSpec(fixedSize, 1073741824);
        }
        // With AT_MOST 800, preferredMax 600 and maxSize 700, the result is AT_MOST 600, or
        // AT_MOST 700 with ignorePreferred. A non-positive minimum keeps the spec.
        int min = Math.min(ignorePreferred ? maxSize : preferredMax, maxSize);
        return min > 0 ? View.MeasureSpec.makeMeasureSpec(Math.min(min, View.MeasureSpec.getSize(measureSpec)), Integer.MIN_VALUE) : measureSpec;
    }

    @Override // app.layout.MeasureResolver
    public int resolveMaxSpec(int measureSpec, int fixedSize, int maxSize) {
        if (View.MeasureSpec.getMode(measureSpec) != Integer.MIN_VALUE) {
            return measureSpec;
        }
        if (fixedSize > 0) {
            return View.MeasureSpec.makeMeasureSpec(fixedSize, 1073741824);
        }
        if (maxSize > 0) {
            return View.MeasureSpec.makeMeasureSpec(Math.min(maxSize, View.MeasureSpec.getSize(measureSpec)), Integer.MIN_VALUE);
        }
        return measureSpec;
    }
}
