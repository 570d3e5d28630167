/*
 * Returns t to the fifth power, so t=0.5 gives 0.03125.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class QuintInInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        return k*k*k*k*k;
    }
}
