/*
 * Returns 1-(t-1)^4, so t=0.5 gives 0.9375.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class QuartOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        return -((k-=1)*k*k*k - 1);
    }
}
