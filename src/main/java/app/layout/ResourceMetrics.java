/*
 * Contract for deriving heights, widths and insets, and for compact and mode checks, from supplied
 * info objects.
 */
package app.layout;

import android.graphics.Rect;

import miuix.appcompat.app.s_2;

public interface ResourceMetrics {
    boolean isCompact(s_2.c_2 compactInfo);

    boolean isValidMode(int mode);

    int resolveHeight(s_2.b_2 bounds, int value);

    int resolveInsets(s_2.d_2 insetInfo, s_2.b_2 bounds, Rect rect);

    int resolveWidth(s_2.e_2 widthInfo, s_2.b_2 bounds);
}
