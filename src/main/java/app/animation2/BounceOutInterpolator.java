/*
 * Builds the bounce from one rising curve and three arcs, all with curvature 7.5625, split at
 * 1/2.75, 2/2.75 and 2.5/2.75; t=0.5 gives 0.765625.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class BounceOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        if (input < (1/2.75)) {
            return 7.5625f*input*input;
        } else if (input < (2/2.75)) {
            // input-= runs before the second read of input, so the shifted value is squared.
            return 7.5625f * (input-=(1.5/2.75)) * input + .75f;
        } else if (input < (2.5/2.75)) {
            return 7.5625f*(input-=(2.25/2.75))*input + .9375f;
        } else {
            return 7.5625f*(input-=(2.625/2.75))*input + .984375f;
        }
    }
}
