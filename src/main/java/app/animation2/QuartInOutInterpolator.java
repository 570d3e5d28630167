/*
 * Doubles t and joins half a quartic with its mirror image; t=0.75 gives 0.96875.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class QuartInOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        if ((k *= 2) < 1) {
            return 0.5f*k*k*k*k;
        } else {
            return -0.5f * ((k -= 2)*k*k*k - 2);
        }
    }
}
