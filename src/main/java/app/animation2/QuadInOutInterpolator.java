/*
 * Doubles t; the first half is 0.5t^2, and the second decrements first and then mirrors that
 * curve; t=0.75 gives 0.875.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class QuadInOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        if ((input *= 2.0f) < 1.0) {
            return 0.5f*input*input;
        }
        return -0.5f*((--input)*(input-2)-1.0f);
    }
}
