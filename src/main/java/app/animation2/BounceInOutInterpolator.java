/*
 * Runs BounceIn over the first half and BounceOut over the second, each squeezed into half the
 * output range, so t=0.5 gives exactly 0.5.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class BounceInOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        if (input < 0.5f) {
            return new BounceInInterpolator().getInterpolation(input*2) * 0.5f;
        } else {
            return new BounceOutInterpolator().getInterpolation(input*2 - 1) * 0.5f + 0.5f;
        }
    }
}
