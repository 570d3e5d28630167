/*
 * Returns t to the fourth power, so t=0.5 gives 0.0625.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class QuartInInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        return t*t*t*t;
    }
}
