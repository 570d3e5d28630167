/*
 * Pins t=0 and t=1 to exact ends, then doubles t and joins two halves of exponential curves;
 * t=0.75 gives 0.984375.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class ExpoInOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        if (k == 0) {
            return 0.0f;
        } else if (k == 1) {
            return 1.0f;
        } else if ((k *= 2) < 1) {
            return (0.5f*(float)Math.pow(2, 10 * (k - 1)));
        } else {
            return 0.5f*(float)(- Math.pow(2, -10 * (k - 1)) + 2);
        }
    }
}
