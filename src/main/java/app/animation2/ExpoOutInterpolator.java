/*
 * Returns 1-2^(-10t), with t=1 forced to 1 because the formula stops short of it; t=0.5 gives
 * 0.96875.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class ExpoOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        return k == 1 ? 1.0f : (float)(1 - Math.pow(2, -10 * k));
    }
}
