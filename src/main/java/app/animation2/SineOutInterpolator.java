/*
 * Returns sin(tπ/2), which rises fast at first; t=0.5 gives about 0.707.
 */
package app.animation2;

import android.view.animation.Interpolator;

public class SineOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float k) {
        return (float)Math.sin(k*(Math.PI/2));
    }
}
