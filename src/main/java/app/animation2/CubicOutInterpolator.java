/*
 * Returns (t-1)^3+1, so t=0.5 gives 0.875.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class CubicOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        return (k-=1)*k*k+1;
    }
}
