/*
 * Returns t cubed, so t=0.5 gives 0.125.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class CubicInInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float v) {
        return v*v*v;
    }
}
