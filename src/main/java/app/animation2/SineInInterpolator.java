/*
 * Returns 1-cos(tπ/2), which rises slowly from 0; t=0.5 gives about 0.293.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class SineInInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        return -(float)Math.cos(k * (Math.PI/2))+1;
    }
}
