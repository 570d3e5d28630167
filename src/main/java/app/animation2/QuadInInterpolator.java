/*
 * Returns t squared, so t=0.5 gives 0.25.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class QuadInInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float v) {
        return v*v;
    }
}
