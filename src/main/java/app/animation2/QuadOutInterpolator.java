/*
 * Returns t(2-t), so t=0.5 gives 0.75.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class QuadOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        return -k*(k-2);
    }
}
