/*
 * Doubles t, then uses half a cubic before the midpoint and a mirrored cubic after it; t=0.75
 * gives 0.9375.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class CubicInOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        if ((k *= 2) < 1) {
            return 0.5f*k*k*k;
        } else {
            k -= 2;
            return 0.5f*(k*k*k+2);
        }
    }
}
