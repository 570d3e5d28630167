/*
 * Mirrors BounceOutInterpolator as 1 - out(1 - t), so the bounces come first; t=0 gives 0.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class BounceInInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return 1-new BounceOutInterpolator().getInterpolation(1-input);
    }
}
