/*
 * Returns half of 1-cos(tπ), which is symmetric about t=0.5, where it gives 0.5.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class SineInOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        return -0.5f*(float)(Math.cos(k*Math.PI)-1);
    }
}
