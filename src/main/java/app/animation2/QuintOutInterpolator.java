/*
 * Returns (t-1)^5+1, so t=0.5 gives 0.96875.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class QuintOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        return (k-=1)*k*k*k*k+1;
    }
}
