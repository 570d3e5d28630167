/*
 * Returns true when the count rule, either size ratio over field c, or the mode rule holds. Field
 * i lowers both ratio thresholds.
 */
package app.layout;

import miuix.appcompat.app.s_2;

public class WideLayoutPredicate implements WindowSizePredicate {
    @Override // app.layout.WindowSizePredicate
    public boolean matches(s_2.a_2 info) {
        if (info.a <= 0) {
            return false;
        }
        // The base is at least 1, so the divisions cannot divide by zero. For example, a=1000,
        // b=800 and c=2000 give 0.5, which passes 0.4.
        float base = Math.max(info.c, 1);
        float largerSize = Math.max(info.b, info.a) * 1.0f;
        float secondSize = 1.0f * info.d;
        float largerRatio = largerSize / base;
        float secondRatio = secondSize / base;
        boolean matchesMode = info.e && info.f == 2;
        boolean matchesCount = !info.j && (info.e || info.h <= 480) && info.g >= 3;
        boolean lowerThresholds = info.i;
        return matchesCount || largerRatio >= (lowerThresholds ? 0.3f : 0.4f) || secondRatio >= (lowerThresholds ? 0.35f : 0.45f) || matchesMode;
    }
}
