/*
 * Contract for choosing a typed value and for limiting view measure specs by fixed and maximum
 * sizes.
 */
package app.layout;

import android.util.TypedValue;

import miuix.appcompat.app.s_2;

public interface MeasureResolver {
    int resolveMaxSpec(int measureSpec, int fixedSize, int maxSize);

    int resolveMeasureSpec(int measureSpec, int fixedSize, int preferredMax, int maxSize, boolean ignorePreferred);

    TypedValue resolveTypedValue(boolean usePrimary, boolean useLarge, int size, s_2.f_2 values);
}
