/*
 * Returns 2^(10(t-1)), with t=0 forced to 0 because the formula gives 2^-10 there; t=0.5 gives
 * 0.03125.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class ExpoInInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        return (k==0 ? 0.0f : (float)Math.pow(2, 10 * (k - 1)));
    }
}
